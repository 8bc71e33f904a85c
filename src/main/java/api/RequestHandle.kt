package api

import okhttp3.Call
import java.io.IOException

/** Lets a caller cancel one request, whichever HTTP call (first try or retry) carries it now. */
class RequestHandle {
    @Volatile
    var isCancelled = false
        private set
    private var call: Call? = null

    fun cancel() {
        val current = synchronized(this) {
            isCancelled = true
            call
        }
        current?.cancel()
    }

    /** A call attached after [cancel] is cancelled at once. */
    fun attach(call: Call) {
        synchronized(this) {
            this.call = call
            if (!isCancelled) return
        }
        call.cancel()
    }

    @Throws(IOException::class)
    fun ensureActive() {
        if (isCancelled) throw IOException("Canceled")
    }
}
