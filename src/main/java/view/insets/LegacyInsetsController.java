/*
 * Window-based controller that sets a light status bar and swipe behaviour by editing window flags
 * and the decor view's system UI visibility bits directly.
 */
package view.insets;

import androidx.core.view.SoftwareKeyboardControllerCompat;

import android.view.View;
import android.view.Window;

public class LegacyInsetsController {
    public final Window window;

    public LegacyInsetsController(Window window, SoftwareKeyboardControllerCompat controllerHost) {
        this.window = window;
    }

    public final void setAppearanceLightStatusBars(boolean isLight) {
        // The light case clears window flag 67108864 and adds Integer.MIN_VALUE before setting the
        // visibility bit. The dark case only clears the visibility bit and leaves the window flags
        // as they were.
        if (isLight) {
            this.window.clearFlags(67108864);
            this.window.addFlags(Integer.MIN_VALUE);
            addSystemUiFlags(8192);
            return;
        }
        clearSystemUiFlags(8192);
    }

    public final void showTransientBarsBySwipe() {
        this.window.getDecorView().setTag(356039078, 2);
        clearSystemUiFlags(2048);
        addSystemUiFlags(4096);
    }

    public final void addSystemUiFlags(int flags) {
        View decorView = this.window.getDecorView();
        // ORs the new bits onto the current visibility, so bits already set stay set.
        decorView.setSystemUiVisibility(flags | decorView.getSystemUiVisibility());
    }

    public final void clearSystemUiFlags(int flags) {
        View decorView = this.window.getDecorView();
        decorView.setSystemUiVisibility((~flags) & decorView.getSystemUiVisibility());
    }
}
