package view.insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.WeakHashMap;

public final class InsetsApplyListener implements View.OnApplyWindowInsetsListener {
    public InsetsCompat lastInsets;
    public final InsetsCallback insetsHandler;
    public final View view;

    public InsetsApplyListener(View view, InsetsCallback insetsHandler) {
        this.view = view;
        this.insetsHandler = insetsHandler;
        this.lastInsets = null;
    }

    @Override // android.view.View.OnApplyWindowInsetsListener
    public WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        InsetsCompat compat = InsetsCompat.ofView(view, windowInsets);
        InsetsCallback handler = this.insetsHandler;
        // Below API 30, platform insets are applied to the stored view first. Repeated equal
        // insets still reach the handler, but they skip the lastInsets update and the extra
        // requestApplyInsets, which would otherwise loop.
        if (Build.VERSION.SDK_INT < 30) {
            InsetsPlatformHelper.applyPlatformInsets(windowInsets, this.view);
            if (compat.equals(this.lastInsets)) {
                return handler.onApplyInsets(view, compat).getWindowInsets();
            }
        }
        // Recorded before the handler runs, so the next dispatch compares against it.
        this.lastInsets = compat;
        InsetsCompat applyInsets = handler.onApplyInsets(view, compat);
        if (Build.VERSION.SDK_INT >= 30) {
            return applyInsets.getWindowInsets();
        }
        WeakHashMap viewMap = ViewCompatState.viewMap;
        // Below API 30, another pass is requested so the handler's changes are dispatched.
        view.requestApplyInsets();
        return applyInsets.getWindowInsets();
    }
}
