package api

import fenreno.FenreNoHandler
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/** Rides on each API call: how far the call got ([state]) and whom to tell how it ended. */
class RequestTag(@JvmField val callback: RequestTagCallback) {
    /** One of [IDLE], [CONNECTING], [SENT], [ANSWERED]; only moves forward. */
    @Volatile
    @JvmField
    var state = IDLE

    fun advance(to: Int) {
        if (to > state) state = to
    }

    companion object {
        const val IDLE = 0
        const val CONNECTING = 1
        const val SENT = 2
        const val ANSWERED = 3
    }
}

/**
 * Tells the client's endpoint callback (the last constructor argument of the API client, a
 * `(ApiEndpoint, IOException?, Long) -> Unit`) how a call to [endpoint] ended: null when the
 * server answered, with the milliseconds since [startNanos]. Calls from before a cancelAll
 * ([generation] no longer current) are not reported.
 */
class RequestTagCallback(
    private val generation: Long,
    private val client: FenreNoHandler,
    private val endpoint: ApiEndpoint,
    private val startNanos: Long
) {
    fun report(error: IOException?) {
        @Suppress("UNCHECKED_CAST")
        val callback = client.analyzeResultOrCallback as ((ApiEndpoint, IOException?, Long) -> Unit)? ?: return
        if ((client.scannerOrRequestGeneration as AtomicLong).get() != generation) return
        callback(endpoint, error, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos))
    }
}
