package view.insets;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

public final class ScrollInsetsHelper {
    public final InsetsImpl impl;

    public ScrollInsetsHelper(NestedScrollView nestedScrollView) {
        // API 35 and up use ScrollInsetsImpl. Older levels use o3.v_2 built with 20.
        if (Build.VERSION.SDK_INT >= 35) {
            this.impl = new ScrollInsetsImpl(nestedScrollView);
        } else {
            this.impl = new o3.v_2(20);
        }
    }
}
