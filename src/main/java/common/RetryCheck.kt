package common

import api.RequestTag
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

/** Whether a failed API call may be tried again on another endpoint of the pool. */
object RetryCheck {
    /**
     * Only a call that was not cancelled, and that never reached the server: it failed before its
     * request was sent ([state] below SENT), or could not connect at all.
     */
    @JvmStatic
    fun isRetriable(error: IOException, state: Int, canceled: Boolean): Boolean {
        if (canceled) return false
        return state < RequestTag.SENT || error is ConnectException || error is UnknownHostException ||
            error is NoRouteToHostException || error is SSLHandshakeException
    }
}
