package view.insets;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

public final class ScrollInsetsHelper {
    public final InsetsImpl impl;

    public ScrollInsetsHelper(NestedScrollView nestedScrollView) {
        // API 35 and up use ScrollInsetsImpl. Older levels use ScrollInsetsBaseImpl.
        if (Build.VERSION.SDK_INT >= 35) {
            this.impl = new ScrollInsetsImpl(nestedScrollView);
        } else {
            this.impl = new ScrollInsetsBaseImpl();
        }
    }
}
