package fenreno

import android.content.pm.PackageManager
import handlers.PermissionResultHandler

/** Takes the activity's permission results; answers the scanner's camera request once. */
class CameraPermissionListener(private val handler: PermissionResultHandler) {
    private var answered = false

    /** True when the result was this listener's request. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (answered || requestCode != 1926) return false
        answered = true
        val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        handler.onResult(if (granted) null else "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")
        return true
    }
}
