/*
 * Insets controller whose three overrides drive the platform WindowInsetsController directly and
 * never touch the decor view's system UI flags.
 */
package view.insets;

import android.view.Window;
import android.view.WindowInsetsController;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class InsetsControllerApi30 extends InsetsControllerCompat {
    @Override
    public final void setAppearanceLightNavigationBars(boolean isLight) {
        // The same bit serves as value and mask, so true sets that appearance bit and false clears
        // it, leaving other appearance bits unchanged.
        this.controller.setSystemBarsAppearance(isLight ? 16 : 0, 16);
    }

    @Override
    public final void setAppearanceLightStatusBars(boolean isLight) {
        this.controller.setSystemBarsAppearance(isLight ? 8 : 0, 8);
    }

    @Override
    public final void showTransientBarsBySwipe() {
        this.controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    public InsetsControllerApi30(Window window, SoftwareKeyboardControllerCompat controllerHost) {
        super(window, controllerHost);
    }
}
