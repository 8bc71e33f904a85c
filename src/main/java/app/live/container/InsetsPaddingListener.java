package app.live.container;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * Padding is the base value plus the inset on left, top and right. Bottom keeps only its base; for
 * example, base top 8 with a top inset of 24 gives 32.
 */
public final class InsetsPaddingListener implements OnApplyWindowInsetsListener {
    public final int kind;
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public InsetsPaddingListener(int i, int i2, int i3, int i4, int i5) {
        this.kind = i5;
        left = i;
        top = i2;
        right = i3;
        bottom = i4;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                Insets insets2 = insets.getInsets(647);
                Intrinsics.checkNotNullExpressionValue(insets2, "getInsets(...)");
                view.setPadding(left + insets2.left, top + insets2.top, right + insets2.right, bottom);
                // The insets are returned unchanged, so the caller gets the same object.
                return insets;
            default:
                Intrinsics.checkNotNullParameter(view, "view");
                Insets insets3 = insets.getInsets(647);
                Intrinsics.checkNotNullExpressionValue(insets3, "getInsets(...)");
                view.setPadding(left + insets3.left, top + insets3.top, right + insets3.right, bottom);
                return insets;
        }
    }
}
