package loadguard

import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * The container's loading overlay: polls the page's readiness, and on a timeout shows the failed
 * state with retry and close.
 * TODO(issue 11): the overlay's behaviour; the container reads only these fields so far.
 */
class PageLoadGuard(
    @JvmField val container: ViewGroup,
    private val dark: Boolean,
    private val versionInfo: () -> Any?,
    private val readyProbe: (Any?) -> Any?,
    private val retry: () -> Any?,
    private val close: () -> Any?,
    private val onFailed: (Any?) -> Any?,
) {
    @JvmField var generation = 0
    @JvmField var disposed = false
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val overlay: View = FrameLayout(container.context)
}
