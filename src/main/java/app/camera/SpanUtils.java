/*
 * Sets a span over a range after removing same-class spans that cover exactly that range with
 * exclusive-exclusive flags, so repeated calls don't stack copies.
 */
package app.camera;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public abstract class SpanUtils {

    public static void replaceSpan(SpannableStringBuilder spannableStringBuilder, Object span, int start, int end) {
        for (Object existing : spannableStringBuilder.getSpans(start, end, span.getClass())) {
            // Spans of that class with other bounds or flags stay beside the new one.
            if (spannableStringBuilder.getSpanStart(existing) == start && spannableStringBuilder.getSpanEnd(existing) == end && spannableStringBuilder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                spannableStringBuilder.removeSpan(existing);
            }
        }
        spannableStringBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
