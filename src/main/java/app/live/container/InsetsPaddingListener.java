/*
 * Applies window insets as padding. The left, top and right edges get the stored base padding plus
 * the matching inset, and the bottom keeps its base value with no inset added. The insets are
 * returned without being consumed, so they pass on to later handling.
 */
package app.live.container;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public InsetsPaddingListener(int left, int top, int right, int bottom, int kind) {
        this.kind = kind;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                // Padding is worked out from the stored base values, not from the view's current
                // padding, so repeated inset passes do not add up. For example, a base top of 8
                // with a top inset of 24 gives 32 on every pass.
                Insets bars = insets.getInsets(647);
                Intrinsics.checkNotNullExpressionValue(bars, "getInsets(...)");
                view.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom);
                return insets;
            default:
                Intrinsics.checkNotNullParameter(view, "view");
                Insets bars2 = insets.getInsets(647);
                Intrinsics.checkNotNullExpressionValue(bars2, "getInsets(...)");
                view.setPadding(left + bars2.left, top + bars2.top, right + bars2.right, bottom);
                return insets;
        }
    }
}
