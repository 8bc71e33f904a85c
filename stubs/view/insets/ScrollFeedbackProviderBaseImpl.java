// Stand-in for the private ScrollFeedbackProviderBaseImpl of androidx.core's
// ScrollFeedbackProviderCompat: below API 35 there is no scroll feedback, so it does nothing.
package view.insets;

public final class ScrollFeedbackProviderBaseImpl implements ScrollFeedbackProviderImpl {
}
