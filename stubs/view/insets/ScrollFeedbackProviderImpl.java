// Stand-in for the private ScrollFeedbackProviderImpl interface of androidx.core's
// ScrollFeedbackProviderCompat (core 1.16.0), the type of the ScrollInsetsHelper copy's
// implementation; the copy calls none of its feedback methods.
package view.insets;

public interface ScrollFeedbackProviderImpl {
}
