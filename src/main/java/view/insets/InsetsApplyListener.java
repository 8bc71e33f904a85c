/*
 * Platform insets listener that wraps incoming WindowInsets in WindowInsetsCompat, passes them to
 * an androidx handler, and returns the handler's result as platform insets. Below API 30 it also
 * forwards the raw insets to the stored view's animation callback and compares them with the last
 * insets to spot repeats. From API 30 on, it only records and delegates.
 */
package view.insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.WeakHashMap;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsApplyListener implements View.OnApplyWindowInsetsListener {
    /**
     * Last insets passed on as new. They are compared only below API 30, but written on every
     * non-repeat call at any level.
     */
    public WindowInsetsCompat lastInsets;
    public final OnApplyWindowInsetsListener insetsHandler;
    public final View view;

    public InsetsApplyListener(View view, OnApplyWindowInsetsListener insetsHandler) {
        this.view = view;
        this.insetsHandler = insetsHandler;
        this.lastInsets = null;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        WindowInsetsCompat compat = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, view);
        OnApplyWindowInsetsListener handler = this.insetsHandler;
        // Below API 30, platform insets go first to the stored view's insets animation callback.
        // Repeated equal insets still reach the handler, but they skip the lastInsets update and
        // the extra requestApplyInsets, which would otherwise loop.
        if (Build.VERSION.SDK_INT < 30) {
            // The callback is looked up on the view held by this listener, not on the view passed
            // into this call.
            View.OnApplyWindowInsetsListener animationCallback = (View.OnApplyWindowInsetsListener) this.view.getTag(androidx.core.R.id.tag_window_insets_animation_callback);
            if (animationCallback != null) {
                animationCallback.onApplyWindowInsets(this.view, windowInsets);
            }
            if (compat.equals(this.lastInsets)) {
                return handler.onApplyWindowInsets(view, compat).toWindowInsets();
            }
        }
        this.lastInsets = compat;
        WindowInsetsCompat applyInsets = handler.onApplyWindowInsets(view, compat);
        // From API 30 on, the handler's result is returned with no animation callback and no
        // further insets request.
        if (Build.VERSION.SDK_INT >= 30) {
            return applyInsets.toWindowInsets();
        }
        WeakHashMap viewMap = ViewCompatState.viewMap;
        view.requestApplyInsets();
        return applyInsets.toWindowInsets();
    }
}
