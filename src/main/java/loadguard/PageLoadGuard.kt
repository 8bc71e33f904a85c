package loadguard

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zb.live.sdk.R
import transfer.VersionInfo

/**
 * The container's loading overlay: from each page start it asks the page whether it has rendered
 * (readyProbe answers true or false), every [POLL_MS] until [TIMEOUT_MS]; a ready page removes the
 * overlay, a timeout or a main-frame error shows the failed state with the package version, retry
 * and close. onFailed gets true when the failed state shows and false once the page is ready.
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
    @JvmField val overlay: View = LayoutInflater.from(container.context).inflate(R.layout.live_page_load_guard, container, false)
    private val progress: View = overlay.findViewById(R.id.page_guard_progress)
    private val failedPanel: View = overlay.findViewById(R.id.page_guard_failed)
    private val version: TextView = overlay.findViewById(R.id.page_guard_version)

    init {
        overlay.setBackgroundColor(container.context.getColor(if (dark) R.color.live_bg_dark else R.color.live_bg_light))
        val textColor = if (dark) Color.WHITE else Color.BLACK
        overlay.findViewById<TextView>(R.id.page_guard_message).setTextColor(textColor)
        version.setTextColor(textColor)
        overlay.findViewById<View>(R.id.page_guard_retry).setOnClickListener { retry() }
        overlay.findViewById<View>(R.id.page_guard_close).setOnClickListener { close() }
    }

    /** A page load began: the loading state covers the container until the page reports ready. */
    fun start() {
        if (disposed) return
        val current = ++generation
        handler.removeCallbacksAndMessages(null)
        show(failed = false)
        handler.postDelayed({ if (current == generation) fail() }, TIMEOUT_MS)
        probe(current)
    }

    /** The page failed to load (a main-frame error or the timeout): the failed state shows. */
    fun fail() {
        if (disposed) return
        generation++
        handler.removeCallbacksAndMessages(null)
        version.text = (versionInfo() as? VersionInfo)?.h5Version?.let { "H5 $it" } ?: ""
        show(failed = true)
        onFailed(true)
    }

    private fun probe(current: Int) {
        // The page answers on the main thread.
        readyProbe { ready: Any? ->
            if (current == generation && !disposed) {
                if (ready == true) {
                    generation++
                    handler.removeCallbacksAndMessages(null)
                    container.removeView(overlay)
                    onFailed(false)
                } else {
                    handler.postDelayed({ if (current == generation) probe(current) }, POLL_MS)
                }
            }
        }
    }

    private fun show(failed: Boolean) {
        progress.visibility = if (failed) View.GONE else View.VISIBLE
        failedPanel.visibility = if (failed) View.VISIBLE else View.GONE
        if (overlay.parent == null) container.addView(overlay)
        // Above the WebView and the layers the container reorders.
        overlay.translationZ = 1f
        overlay.bringToFront()
    }

    private companion object {
        const val POLL_MS = 300L
        const val TIMEOUT_MS = 15_000L
    }
}
