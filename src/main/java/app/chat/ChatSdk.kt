package app.chat

import android.content.Context
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import logging.AppLog

/**
 * The SDK's wrapper of the Agora Chat client: one per runtime, its event loop, the listeners the
 * runtime installs and the login/room state.
 */
class ChatSdk(@JvmField val context: Context) {
    enum class State {
        idle,
        connecting,
        connected,
        reconnecting,
        terminal,
    }

    @JvmField val initialized = AtomicBoolean(false)
    @JvmField val loop = ChatLoop()
    @JvmField var messageListener: Any? = null
    @JvmField var connectionListener: Any? = null
    @JvmField var groupEventListener: Any? = null
    @JvmField var tokenListener: Any? = null
    @JvmField var presenceListener: Any? = null
    @JvmField val messageObservers = Observers()
    @JvmField val connectionObservers = Observers()

    fun state(): State {
        TODO("issue 6: the IM connection state")
    }

    fun setForeground(foreground: Boolean) {
        TODO("issue 6: tell the chat client the app is in the foreground or not")
    }

    fun setListener(listener: Any?) {
        TODO("issue 6: set the IM state listener")
    }

    class Observers {
        private val observers = CopyOnWriteArrayList<Any>()

        fun add(observer: Any) {
            observers.add(observer)
        }

        fun reset() {
            observers.clear()
        }
    }

    companion object {
        private const val TAG = "ChatSdk"

        @JvmField var debugLogging = false
        @JvmField var currentAppKey: String? = null
        @JvmField val lock = Any()

        @JvmStatic
        fun logInfo(message: String) {
            if (debugLogging) AppLog.info(TAG, message)
        }

        @JvmStatic
        fun logError(message: String, error: Throwable) {
            AppLog.error(TAG, message, error)
        }
    }
}
