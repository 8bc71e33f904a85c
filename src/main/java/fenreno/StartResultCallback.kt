package fenreno

import io.flutter.plugin.common.MethodChannel

/**
 * Answers a scanner `start` call: kind 0 with the started camera's description, kind 1 with the
 * error the start failed with.
 */
class StartResultCallback(private val result: MethodChannel.Result, private val kind: Int) {
    fun invoke(value: Any?) {
        if (kind == 0) {
            result.success(value)
        } else if (value is AlreadyStartedException) {
            result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null)
        } else {
            result.error("MOBILE_SCANNER_GENERIC_ERROR", (value as Exception).message ?: "An unknown error occurred.", null)
        }
    }
}
