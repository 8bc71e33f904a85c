package reports

import app.dispatch.ChannelResult

/** Kind 4: answers a host channel call with an error. */
class ErrorReport(
    private val result: ChannelResult,
    private val code: String,
    private val message: String,
    private val kind: Int,
) : Runnable {
    override fun run() {
        result.error(code, message, null)
    }
}
