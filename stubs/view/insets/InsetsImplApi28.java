// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl28, which the InsetsCompat
// copy picks from API 28; it reads the same system-window insets as the level below.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi28 extends InsetsImplApi21 {
    public InsetsImplApi28(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
