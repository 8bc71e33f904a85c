// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl30, which the InsetsCompat
// copy picks from API 30; it reads the same system-window insets as the level below.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi30 extends InsetsImplApi29 {
    public static final InsetsCompat INSTANCE = new InsetsCompat(WindowInsets.CONSUMED);

    public InsetsImplApi30(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
