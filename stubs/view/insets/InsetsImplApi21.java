// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl21, which the InsetsCompat
// copy picks below API 28; it reads the system-window insets as WindowInsetsWrapper does.
package view.insets;

import android.view.WindowInsets;

public class InsetsImplApi21 extends WindowInsetsWrapper {
    public InsetsImplApi21(InsetsCompat host, WindowInsets windowInsets) {
        super(host, windowInsets);
    }
}
