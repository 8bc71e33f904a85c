package permissions

import fenreno.CameraPermissionListener

/** The scanner's camera permission request state. */
class CameraPermissions {
    /** True while a request waits for the user's answer. */
    var ongoing = false

    /** The listener that will take the pending request's answer, until it has it. */
    var listener: CameraPermissionListener? = null
}
