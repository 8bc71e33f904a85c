// Stand-in for the private ScrollFeedbackProviderApi35Impl of androidx.core's
// ScrollFeedbackProviderCompat: from API 35 it holds the platform's scroll feedback provider for
// the view.
package view.insets;

import android.view.ScrollFeedbackProvider;

import androidx.core.widget.NestedScrollView;

public final class ScrollFeedbackProviderApi35Impl implements ScrollFeedbackProviderImpl {
    public final ScrollFeedbackProvider provider;

    public ScrollFeedbackProviderApi35Impl(NestedScrollView nestedScrollView) {
        this.provider = ScrollFeedbackProvider.createProvider(nestedScrollView);
    }
}
