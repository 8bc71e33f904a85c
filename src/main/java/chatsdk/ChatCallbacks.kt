package chatsdk

import app.bridge.DeferredAction
import app.chat.ChatLoop
import io.agora.CallBack
import java.util.concurrent.atomic.AtomicBoolean

fun interface InitCallback {
    fun onResult(code: Int)
}

fun interface TokenResultCallback {
    fun onResult(code: Int)
}

/** Hands an Agora call's result (a token renewal, a login, a send) on as 0 or the error code. */
class RenewTokenListener(private val callback: TokenResultCallback) : CallBack {
    override fun onSuccess() = callback.onResult(0)

    override fun onError(code: Int, error: String?) = callback.onResult(code)
}

/**
 * Holds chat init until the client has started: until then it runs on the chat loop ([deferredQueue]
 * returns null when the loop is closed and nothing is queued); [started] is set once init succeeded.
 */
class SdkHolder(loop: ChatLoop) {
    @JvmField val started = AtomicBoolean(false)
    @JvmField val deferredQueue = DeferredQueue(loop)

    class DeferredQueue(private val loop: ChatLoop) {
        fun submit(action: () -> Any?): Any? {
            if (loop.closed) return null
            return DeferredAction(loop, action).also { queued -> loop.post(Runnable { queued.invoke() }) }
        }
    }
}
