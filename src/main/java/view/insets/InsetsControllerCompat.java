/*
 * Sets light status and navigation bars and swipe-to-show behaviour for a window. With a window,
 * changes go through the decor view's system UI visibility bits; without one, they go through the
 * platform WindowInsetsController read in the constructor. Bits are ORed in to set and masked out
 * by clearSystemUiFlags, so other visibility bits survive each call.
 */
package view.insets;

import androidx.core.view.SoftwareKeyboardControllerCompat;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

public class InsetsControllerCompat {
    public final WindowInsetsController controller;
    public final Window window;

    public InsetsControllerCompat(Window window, SoftwareKeyboardControllerCompat controllerHost) {
        WindowInsetsController insetsController;
        // The platform controller is read from the window at construction and kept for the
        // window-less paths.
        insetsController = window.getInsetsController();
        this.controller = insetsController;
        this.window = window;
    }

    public void setAppearanceLightNavigationBars(boolean isLight) {
        Window window = this.window;
        if (window == null) {
            if (isLight) {
                // The controller calls pass the bit as both value and mask, so only that one
                // appearance bit changes.
                this.controller.setSystemBarsAppearance(16, 16);
                return;
            } else {
                this.controller.setSystemBarsAppearance(0, 16);
                return;
            }
        }
        if (isLight) {
            View decorView = window.getDecorView();
            // Light sets a single bit on top of the current visibility; dark clears the same bit.
            decorView.setSystemUiVisibility(16 | decorView.getSystemUiVisibility());
        } else {
            clearSystemUiFlags(16);
        }
    }

    public void setAppearanceLightStatusBars(boolean isLight) {
        Window window = this.window;
        if (window == null) {
            if (isLight) {
                this.controller.setSystemBarsAppearance(8, 8);
                return;
            } else {
                this.controller.setSystemBarsAppearance(0, 8);
                return;
            }
        }
        if (isLight) {
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(8192 | decorView.getSystemUiVisibility());
        } else {
            clearSystemUiFlags(8192);
        }
    }

    public void showTransientBarsBySwipe() {
        Window window = this.window;
        if (window == null) {
            this.controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // The decor view gets tag key 356039078 set to 2, then bit 2048 is cleared and bit
            // 4096 is added.
            window.getDecorView().setTag(356039078, 2);
            clearSystemUiFlags(2048);
            View decorView = this.window.getDecorView();
            decorView.setSystemUiVisibility(4096 | decorView.getSystemUiVisibility());
        }
    }

    public final void clearSystemUiFlags(int flags) {
        View decorView = this.window.getDecorView();
        // Clears only the given bits, so visibility 8208 with flags 16 becomes 8192. It reads
        // this.window, and it is called only from paths where the window is non-null.
        decorView.setSystemUiVisibility((~flags) & decorView.getSystemUiVisibility());
    }
}
