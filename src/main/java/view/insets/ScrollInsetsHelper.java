/*
 * Holds a scroll feedback implementation for a NestedScrollView, picked once by SDK level in the
 * constructor.
 */
package view.insets;

import android.os.Build;

import androidx.core.widget.NestedScrollView;

public final class ScrollInsetsHelper {
    public final ScrollFeedbackProviderImpl impl;

    public ScrollInsetsHelper(NestedScrollView nestedScrollView) {
        // API 35 and up use ScrollFeedbackProviderApi35Impl. Older levels use ScrollFeedbackProviderBaseImpl.
        if (Build.VERSION.SDK_INT >= 35) {
            this.impl = new ScrollFeedbackProviderApi35Impl(nestedScrollView);
        } else {
            // The base implementation is built without the scroll view.
            this.impl = new ScrollFeedbackProviderBaseImpl();
        }
    }
}
