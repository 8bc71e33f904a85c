package view.insets;

import android.view.Window;
import android.view.WindowInsetsController;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class InsetsControllerApi30 extends InsetsControllerCompat {
    /**
     * All three go through the insets controller only and ignore the window. Passing 0 clears the
     * appearance bit.
     */
    @Override
    public final void a(boolean z) {
        this.controller.setSystemBarsAppearance(z ? 16 : 0, 16);
    }

    @Override
    public final void b(boolean z) {
        this.controller.setSystemBarsAppearance(z ? 8 : 0, 8);
    }

    @Override
    public final void c() {
        this.controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public InsetsControllerApi30(Window window, SoftwareKeyboardControllerCompat controllerHost) {
        super(window, controllerHost);
    }
}
