// Stand-in for the package-private WindowInsetsCompat.Impl35 of a newer androidx.core than the
// served one, which the InsetsCompat copy picks from API 35; it reads the same system-window
// insets as the level below.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi35 extends InsetsImplApi34 {
    public InsetsImplApi35(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
