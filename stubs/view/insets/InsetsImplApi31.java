// Stand-in for the package-private WindowInsetsCompat.Impl31 of a newer androidx.core than the
// served one, which the InsetsCompat copy picks from API 31; it reads the same system-window
// insets as the level below.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi31 extends InsetsImplApi30 {
    public InsetsImplApi31(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
