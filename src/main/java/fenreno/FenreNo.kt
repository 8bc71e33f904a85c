package fenreno

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import androidx.camera.core.Camera
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import objects.DetectionSpeed
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * The barcode scanner behind the scanner channel: the bound camera, its preview texture and the
 * detector that scans the camera's frames.
 */
class FenreNo(
    @JvmField val activity: Activity,
    val barcodeScannerFactory: (BarcodeScannerOptions?) -> BarcodeScanner = { options ->
        if (options == null) BarcodeScanning.getClient() else BarcodeScanning.getClient(options)
    }
) {
    var camera: Camera? = null
    var preview: Preview? = null

    /** The texture the preview draws into; [textureId] names it for the Dart side. */
    var previewSurface: SurfaceTexture? = null
    var textureId = 0
    var cameraProvider: ProcessCameraProvider? = null
    var isPaused = false

    /** The raw values of the last reported frame (NO_DUPLICATES). */
    var lastScanned: List<String?>? = null
    var barcodeScanner: BarcodeScanner? = null
    var detectionSpeed = DetectionSpeed.NO_DUPLICATES

    /** Milliseconds between two scanned frames (NORMAL). */
    var detectionTimeout = 250
    var returnImage = false

    /** [left, top, right, bottom] as fractions of the frame; finds outside it are not reported. */
    var scanWindow: List<Float>? = null
    private var scannerTimeout = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /** Releases the camera; an already stopped scanner throws unless [force] or paused. */
    fun stop(force: Boolean) {
        if (!force && !isPaused && camera == null && preview == null) throw AlreadyStoppedException()
        cameraProvider?.unbindAll()
        previewSurface?.release()
        barcodeScanner?.close()
        camera = null
        preview = null
        previewSurface = null
        cameraProvider = null
        barcodeScanner = null
        lastScanned = null
        isPaused = false
    }

    /** [scale] from 0 (no zoom) to 1 (the camera's largest zoom). */
    fun setScale(scale: Double) {
        val camera = camera ?: throw ZoomWhenStoppedException()
        if (scale < 0 || scale > 1) throw ZoomNotInRangeException()
        camera.cameraControl.setLinearZoom(scale.toFloat())
    }

    fun newPreviewSurface(): SurfaceTexture {
        textureId = textureIds.incrementAndGet()
        return SurfaceTexture(textureId).also { previewSurface = it }
    }

    /** Scans one camera frame and reports its finds to [onBarcode], following [detectionSpeed]. */
    fun analyze(image: ImageProxy, onBarcode: ScannerCallback?, onError: ScannerCallback?) {
        val scanner = barcodeScanner
        if (scanner == null || (detectionSpeed == DetectionSpeed.NORMAL && scannerTimeout)) {
            image.close()
            return
        }
        if (detectionSpeed == DetectionSpeed.NORMAL) {
            scannerTimeout = true
            mainHandler.postDelayed({ scannerTimeout = false }, detectionTimeout.toLong())
        }
        val frame = image.toBitmap()
        scanner.process(InputImage.fromBitmap(frame, 0))
            .addOnSuccessListener { barcodes ->
                val found = barcodes.filter { inScanWindow(it.boundingBox, frame) }
                if (found.isEmpty()) return@addOnSuccessListener
                if (detectionSpeed == DetectionSpeed.NO_DUPLICATES) {
                    val values = found.map { it.rawValue }
                    if (values == lastScanned) return@addOnSuccessListener
                    lastScanned = values
                }
                val jpeg = if (returnImage) {
                    ByteArrayOutputStream().also { frame.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
                } else {
                    null
                }
                onBarcode?.onSuccess(found.map { it.data }, jpeg, frame.width, frame.height)
            }
            .addOnFailureListener { onError?.onError(it.localizedMessage ?: it.toString()) }
            .addOnCompleteListener { image.close() }
    }

    private fun inScanWindow(box: Rect?, frame: Bitmap): Boolean {
        val window = scanWindow ?: return true
        if (box == null || window.size < 4) return false
        val w = frame.width
        val h = frame.height
        return Rect((window[0] * w).toInt(), (window[1] * h).toInt(), (window[2] * w).toInt(), (window[3] * h).toInt())
            .contains(box)
    }

    private companion object {
        val textureIds = AtomicInteger()
    }
}
