// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl29, which the InsetsCompat
// copy picks from API 29; it reads the same system-window insets as the level below.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi29 extends InsetsImplApi28 {
    public InsetsImplApi29(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
