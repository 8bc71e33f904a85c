package app.net

import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException
import kotlin.coroutines.resume

/**
 * Adapter, to be replaced: the domain probe's OkHttp callback, which resumes with whether the health
 * check answered exactly HTTP 200. It does what DelegatingCallback's probe role does; once that
 * class compiles, ApiClient enqueues `DelegatingCallback(kind, continuation)` instead and this file
 * goes.
 */
class ProbeCallback(private val continuation: CancellableContinuation<Boolean>) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        if (!continuation.isCompleted) continuation.resume(false)
    }

    override fun onResponse(call: Call, response: Response) {
        val success = response.code == 200
        call.cancel()
        response.close()
        if (!continuation.isCompleted) continuation.resume(success)
    }
}
