package fenreno

import com.google.mlkit.vision.barcode.common.Barcode

/**
 * The success step of an image scan (kind 2, the only one here): hands the found barcodes, as
 * maps, to [callback], or null when there are none.
 */
class ScannerLambda(kind: Int, private val callback: ScannerCallback?) : (List<Barcode>) -> Unit {
    override fun invoke(barcodes: List<Barcode>) {
        callback?.onSuccess(barcodes.map { it.data }.ifEmpty { null }, null, null, null)
    }
}

/** A barcode as the Dart side reads it. */
val Barcode.data: Map<String, Any?>
    get() = mapOf(
        "corners" to cornerPoints.map { mapOf("x" to it.x.toDouble(), "y" to it.y.toDouble()) },
        "format" to format,
        "rawBytes" to rawBytes,
        "rawValue" to rawValue,
        "displayValue" to displayValue,
        "type" to valueType
    )
