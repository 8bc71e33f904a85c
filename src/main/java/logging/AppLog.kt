/*
 * Writes each line through android.util.Log at the level its method names. debug and sync drop the
 * line while the flag is off, and so do logRequest and logSuccess, which go through debug. info,
 * both warn forms, error and logFailure always write.
 */
package logging

import android.util.Log
import org.json.JSONObject

/**
 * The SDK's one logger over android.util.Log. Debug, sync and request traces are written only
 * while debugEnabled is set (LiveSDK.initialize sets it from LiveConfig.debuggable).
 */
object AppLog {
    private const val TAG = "LiveSDK"

    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads without a
     * lock.
     */
    @JvmField
    @Volatile
    var debugEnabled = false

    @JvmStatic
    fun debug(tag: String, msg: String) {
        if (debugEnabled) Log.d(tag, msg)
    }

    @JvmStatic
    fun sync(tag: String, msg: String) {
        if (debugEnabled) Log.i(tag, msg)
    }

    @JvmStatic
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    @JvmStatic
    fun warn(msg: String) {
        Log.w(TAG, msg)
    }

    @JvmStatic
    fun warn(tag: String, msg: String, t: Throwable?) {
        Log.w(tag, msg, t)
    }

    @JvmStatic
    fun error(tag: String, msg: String, t: Throwable?) {
        Log.e(tag, msg, t)
    }

    @JvmStatic
    fun logRequest(method: String, url: String, query: JSONObject?, body: JSONObject?) {
        debug("Http", "--> $method $url query=$query body=$body")
    }

    @JvmStatic
    fun logSuccess(status: Int, method: String, url: String, json: JSONObject, durationMs: Long) {
        debug("Http", "<-- $status $method $url (${durationMs}ms) $json")
    }

    @JvmStatic
    fun logFailure(status: Int?, method: String, url: String, reason: String?, body: Any?, durationMs: Long) {
        // Calls Log.w directly rather than debug, so failures show even with the flag off; a null
        // status prints as a dash.
        Log.w("Http", "<-- ${status ?: "-"} $method $url (${durationMs}ms) $reason ${body ?: ""}")
    }
}
