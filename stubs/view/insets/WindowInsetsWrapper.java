// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl20: the insets
// implementation that wraps platform insets and reads the system-window insets from them.
package view.insets;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

public class WindowInsetsWrapper extends InsetsImplBase {
    public final WindowInsets windowInsets;

    public WindowInsetsWrapper(InsetsCompat host, WindowInsets windowInsets) {
        super(host);
        this.windowInsets = windowInsets;
    }

    @Override
    public Insets getInsets() {
        return Insets.of(windowInsets.getSystemWindowInsetLeft(), windowInsets.getSystemWindowInsetTop(), windowInsets.getSystemWindowInsetRight(), windowInsets.getSystemWindowInsetBottom());
    }
}
