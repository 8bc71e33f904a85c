package app.dispatch

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.MethodChannel

/**
 * Wraps the engine's reply for one channel call so that a reply made on any thread reaches
 * [channel] on the main thread, where the engine expects it.
 */
class ChannelResult(@JvmField val channel: MethodChannel.Result) : MethodChannel.Result {
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun success(result: Any?) = onMain { channel.success(result) }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
        onMain { channel.error(errorCode, errorMessage, errorDetails) }

    override fun notImplemented() = onMain { channel.notImplemented() }

    private fun onMain(reply: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) reply() else mainHandler.post(reply)
    }
}
