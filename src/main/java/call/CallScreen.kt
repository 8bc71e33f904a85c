/*
 * Android callbacks and listeners for the 1v1 call activity: they route the page's call_ actions,
 * handle back and dialogs, place the local preview on window insets and layout changes, round its
 * outline and track whether the screen is in the background. Each one holds the activity and acts
 * on it. The insets and layout listeners share one Ref.IntRef topInset with layoutLocalView, so
 * the top inset recorded on an insets pass is the one each later layout pass reads.
 * BackgroundTracker writes the activity class's static backgrounded flag, but only for its own
 * activity instance.
 */
package call

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.graphics.Outline
import android.os.Bundle
import android.view.View
import android.view.ViewOutlineProvider
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import callback.ResultCallback
import app.dispatch.TaskRunner
import com.zb.live.sdk.onevone.OnevoneCallActivity
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/** The call page's own actions (call_*) run on the main thread as TaskRunner kind 10. */
class CallActionHandler(private val activity: OnevoneCallActivity) : (String, JSONObject, ResultCallback) -> Boolean {
    override fun invoke(action: String, params: JSONObject, callback: ResultCallback): Boolean {
        // Returning false leaves actions without the call_ prefix for other handlers; true means
        // the callback is passed to the posted task to answer later.
        if (!action.startsWith("call_")) return false
        // The action runs later on the main handler, so invoke returns before the task does.
        activity.mainHandler.post(TaskRunner(action, activity, params, callback))
        return true
    }
}

/**
 * Constructed enabled, so it takes back presses as soon as it is registered.
 */
class BackCallback(private val activity: OnevoneCallActivity) : OnBackPressedCallback(true) {
    /** Back hangs up and closes the screen. */
    override fun handleOnBackPressed() {
        // The empty reason marks a user hang-up; hangUp ends the session and finishes the
        // activity.
        activity.session.hangUp("")
    }
}

class CallWebViewClient(private val activity: OnevoneCallActivity) : WebViewClient()

class DismissListener(private val activity: OnevoneCallActivity) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // However the dialog is dismissed, the call screen closes.
        activity.finish()
    }
}

class ReturnListener(private val activity: OnevoneCallActivity, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Whichever button was pressed, the screen closes.
        activity.finish()
    }
}

/**
 * For example, "12345" passes; "", "  " and "12a" fail. isDigit also accepts non-ASCII Unicode
 * digits.
 */
object IdValidator {
    /** A call anchor id is a user id: non-blank digits. */
    @JvmStatic
    fun isValid(id: String): Boolean = id.isNotBlank() && id.all { it.isDigit() }
}

/** Records the system bar insets (top inset and CSS px for the page) and places the local view. */
class InsetsListener(
    private val density: Float,
    private val root: FrameLayout,
    private val activity: OnevoneCallActivity,
    private val topInset: Ref.IntRef,
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // systemBars covers the status and navigation bars, in physical pixels.
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        // The raw pixel top goes through the shared ref to layoutLocalView.
        topInset.element = bars.top
        // Dividing by density gives CSS px: a 96 px top bar at density 3.0 becomes 32, and toInt
        // truncates, so 100 px gives 33.
        activity.insets = mapOf(
            "top" to (bars.top / density).toInt(),
            "right" to (bars.right / density).toInt(),
            "bottom" to (bars.bottom / density).toInt(),
            "left" to (bars.left / density).toInt(),
        )
        // Re-placed on every insets pass, so the preview follows a changed top inset.
        OnevoneCallActivity.layoutLocalView(density, root, activity, topInset)
        return insets
    }
}

class LayoutChangeListener(
    private val density: Float,
    private val root: FrameLayout,
    private val activity: OnevoneCallActivity,
    private val topInset: Ref.IntRef,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
        // Each reported layout pass re-places the local view with the inset last stored in
        // topInset.
        OnevoneCallActivity.layoutLocalView(density, root, activity, topInset)
    }
}

/** The local preview's rounded outline. */
class PreviewOutline : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        // The corner radius is 12 dp: at density 2.75 that is 33 px.
        outline.setRoundRect(0, 0, view.width, view.height, 12f * view.resources.displayMetrics.density)
    }
}

/** Tracks whether the call screen is in the background. */
class BackgroundTracker(private val activity: OnevoneCallActivity) : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(a: Activity) {
        // Identity check: other activities' lifecycle events leave the flag alone.
        if (a === activity) OnevoneCallActivity.backgrounded = false
    }

    override fun onActivityStopped(a: Activity) {
        // Stopped means no longer visible, so the screen counts as backgrounded until it starts
        // again.
        if (a === activity) OnevoneCallActivity.backgrounded = true
    }

    /**
     * The remaining callbacks are required by the interface and do nothing.
     */
    override fun onActivityCreated(a: Activity, state: Bundle?) {}
    override fun onActivityResumed(a: Activity) {}
    override fun onActivityPaused(a: Activity) {}
    override fun onActivitySaveInstanceState(a: Activity, state: Bundle) {}
    override fun onActivityDestroyed(a: Activity) {}
}
