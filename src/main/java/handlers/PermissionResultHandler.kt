package handlers

import callbacks.ResultCallback
import permissions.CameraPermissions

/**
 * Ends a camera permission request (kind 3, the only one here): clears the pending state, so the
 * next request registers a new listener, and passes the error code (null when granted) on.
 */
class PermissionResultHandler(
    private val permissions: CameraPermissions,
    kind: Int,
    private val callback: ResultCallback
) {
    fun onResult(errorCode: String?) {
        permissions.ongoing = false
        permissions.listener = null
        callback.onResult(errorCode)
    }
}
