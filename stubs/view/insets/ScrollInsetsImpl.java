// Stand-in for the private ScrollFeedbackProviderApi35Impl of androidx.core's
// ScrollFeedbackProviderCompat: from API 35 it holds the platform's scroll feedback provider for
// the view.
package view.insets;

import android.view.ScrollFeedbackProvider;

import androidx.core.widget.NestedScrollView;

public final class ScrollInsetsImpl implements InsetsImpl {
    public final ScrollFeedbackProvider provider;

    public ScrollInsetsImpl(NestedScrollView nestedScrollView) {
        this.provider = ScrollFeedbackProvider.createProvider(nestedScrollView);
    }
}
