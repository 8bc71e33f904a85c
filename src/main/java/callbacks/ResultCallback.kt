package callbacks

import io.flutter.plugin.common.MethodChannel

/**
 * Answers the scanner's permission `request` call (kind 10, the only one here) from an error
 * code: none means granted (true), a denial answers false, anything else is an error.
 */
class ResultCallback(kind: Int, private val result: MethodChannel.Result) {
    fun onResult(errorCode: String?) {
        when (errorCode) {
            null -> result.success(true)
            "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED" -> result.success(false)
            "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING" -> result.error(
                errorCode,
                "Another request is ongoing and multiple requests cannot be handled at once.",
                null
            )
            else -> result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
        }
    }
}
