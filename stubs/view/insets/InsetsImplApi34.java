// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl34, which the InsetsCompat
// copy picks from API 34; it reads the same system-window insets as the level below.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi34 extends InsetsImplApi31 {
    public static final InsetsCompat INSTANCE = new InsetsCompat(WindowInsets.CONSUMED);

    public InsetsImplApi34(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
