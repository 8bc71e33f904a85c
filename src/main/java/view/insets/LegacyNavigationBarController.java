/*
 * Adds a light navigation bar setting to LegacyInsetsController, following the same pattern as its
 * status bar method.
 */
package view.insets;

import android.view.Window;

import androidx.core.view.SoftwareKeyboardControllerCompat;

public final class LegacyNavigationBarController extends LegacyInsetsController {
    public LegacyNavigationBarController(Window window, SoftwareKeyboardControllerCompat controllerHost) {
        super(window, controllerHost);
    }

    public final void setAppearanceLightNavigationBars(boolean isLight) {
        // Light clears window flag 134217728, adds Integer.MIN_VALUE and sets visibility bit 16;
        // dark only clears bit 16.
        if (isLight) {
            this.window.clearFlags(134217728);
            this.window.addFlags(Integer.MIN_VALUE);
            addSystemUiFlags(16);
            return;
        }
        clearSystemUiFlags(16);
    }
}
