package chatsdk

import io.agora.CallBack
import java.util.concurrent.atomic.AtomicBoolean

fun interface InitCallback {
    fun onResult(code: Int)
}

fun interface TokenResultCallback {
    fun onResult(code: Int)
}

/** Hands the Agora token renewal result on as 0 or the error code. */
class RenewTokenListener(private val callback: TokenResultCallback) : CallBack {
    override fun onSuccess() = callback.onResult(0)

    override fun onError(code: Int, error: String?) = callback.onResult(code)
}

/** Holds chat init until the client can start: deferredQueue returns null when it does not queue. */
class SdkHolder {
    @JvmField val started = AtomicBoolean(false)
    @JvmField val deferredQueue = DeferredQueue()

    class DeferredQueue {
        fun submit(action: () -> Any?): Any? {
            TODO("issue 6: queue the action until the chat client starts")
        }
    }
}
