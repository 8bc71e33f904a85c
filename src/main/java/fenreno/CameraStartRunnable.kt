/*
 * Rebinds the scanner's camera from scratch and writes the camera, preview and paused flag back
 * into FenreNo, where stop and setScale read them. Every exception on the way, including one from
 * the provider future, goes to the failure callback instead of the success one.
 */
package fenreno

import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/**
 * Starts the scanner's camera once the camera provider is ready: binds a preview and a frame
 * analysis to the activity's lifecycle, sets the torch, and answers the camera's description
 * (or the failure). [useNewSelector] asks for the resolution through a ResolutionSelector rather
 * than a target resolution.
 */
class CameraStartRunnable(
    private val scanner: FenreNo,
    private val providerFuture: ListenableFuture<ProcessCameraProvider>,
    private val failure: StartResultCallback,
    private val cameraResolution: Size?,
    private val useNewSelector: Boolean,
    private val selector: CameraSelector,
    private val success: StartResultCallback,
    private val executor: Executor,
    private val torch: Boolean,
    private val barcodeCallback: ScannerCallback?,
    private val errorCallback: ScannerCallback?
) : Runnable {
    override fun run() {
        try {
            // A failed provider future throws here and ends in the catch below.
            val provider = providerFuture.get()
            scanner.cameraProvider = provider
            // Unbinding every use case first keeps a second start from adding its preview to an
            // older binding.
            provider.unbindAll()
            // Reuses the existing preview texture; otherwise it creates one, which also gives the
            // scanner a new textureId.
            val surface = scanner.previewSurface ?: scanner.newPreviewSurface()
            val preview = Preview.Builder().build()
            val builder = ImageAnalysis.Builder()
            if (cameraResolution != null) {
                if (useNewSelector) {
                    // Uses the closest resolution at or above the requested size, falling back to
                    // the closest lower one when none is higher.
                    val strategy = ResolutionStrategy(cameraResolution, ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER)
                    builder.setResolutionSelector(ResolutionSelector.Builder().setResolutionStrategy(strategy).build())
                } else {
                    builder.setTargetResolution(cameraResolution)
                }
            }
            val analysis = builder.build()
            analysis.setAnalyzer(executor) { scanner.analyze(it, barcodeCallback, errorCallback) }
            // The activity must be a LifecycleOwner, or the cast throws and the start fails
            // through the catch.
            val camera = provider.bindToLifecycle(scanner.activity as LifecycleOwner, selector, preview, analysis)
            scanner.camera = camera
            scanner.preview = preview
            scanner.isPaused = false
            val info = camera.cameraInfo
            if (torch && info.hasFlashUnit()) camera.cameraControl.enableTorch(true)
            // The buffer size follows the resolution the analysis actually got, which can differ
            // from the one requested.
            val size = analysis.resolutionInfo.resolution
            surface.setDefaultBufferSize(size.width, size.height)
            // currentTorchState is -1 when the camera has no flash unit; sizes go out as doubles
            // and the texture id as a long.
            success.invoke(
                mapOf(
                    "textureId" to scanner.textureId.toLong(),
                    "size" to mapOf("width" to size.width.toDouble(), "height" to size.height.toDouble()),
                    "currentTorchState" to (if (info.hasFlashUnit()) info.torchState.value else -1),
                    "numberOfCameras" to provider.availableCameraInfos.size
                )
            )
        } catch (e: Exception) {
            failure.invoke(e)
        }
    }
}
