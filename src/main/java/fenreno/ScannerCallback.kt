package fenreno

import android.os.Handler
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/**
 * Where the scanner's finds go. Kind 0 answers the pending `analyzeImage` call held by
 * [handler]; kind 1 publishes camera finds and errors on the scanner's event channel, whose
 * stream handler it is.
 */
class ScannerCallback(private val kind: Int, private val handler: FenreNoHandler?) : EventChannel.StreamHandler {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var eventSink: EventChannel.EventSink? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
    }

    /** [barcodes] is null when nothing was found; [image] is the frame as JPEG when asked for. */
    fun onSuccess(barcodes: List<Map<String, Any?>>?, image: ByteArray?, width: Int?, height: Int?) {
        val event = mutableMapOf<String, Any?>("name" to "barcode", "data" to barcodes)
        if (kind == 0) {
            answer { it.success(event) }
            return
        }
        if (image != null) event["image"] = mapOf("bytes" to image, "width" to width, "height" to height)
        mainHandler.post { eventSink?.success(event) }
    }

    fun onError(message: String) {
        if (kind == 0) {
            answer { it.error("MOBILE_SCANNER_BARCODE_ERROR", message, null) }
        } else {
            mainHandler.post { eventSink?.error("MOBILE_SCANNER_BARCODE_ERROR", message, null) }
        }
    }

    private fun answer(reply: (MethodChannel.Result) -> Unit) {
        val handler = handler ?: return
        val result = handler.analyzeResultOrCallback as MethodChannel.Result? ?: return
        handler.analyzeResultOrCallback = null
        reply(result)
    }
}
