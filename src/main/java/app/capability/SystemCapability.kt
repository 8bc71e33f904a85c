package app.capability

import android.content.Context
import android.content.Intent
import android.net.Uri
import logging.AppLog

/**
 * System services for the page: clipboard context, image and media picking through the active
 * container, URLs opened outside, and the pay screen (payOpener, CallUiHandler kind 3).
 */
class SystemCapability(@JvmField val context: Context, @JvmField val payOpener: (String) -> Any?) {
    /** The container's picker for chat media: (mime, callback(path?, error?)). */
    @JvmField var mediaPicker: ((String, Any?) -> Any?)? = null

    /** The container's image picker with its permission request: (callback(path?, error?)). */
    @JvmField var imagePicker: ((Any?) -> Any?)? = null

    fun pickImage(callback: (Any?, Any?) -> Any?) {
        val picker = imagePicker
        if (picker == null) callback(null, "picker unavailable") else picker(callback)
    }

    fun openUrl(url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        AppLog.warn("SystemCapability", "openUrl failed: $url", e)
        false
    }
}
