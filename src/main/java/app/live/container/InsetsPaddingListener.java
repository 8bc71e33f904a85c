package app.live.container;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;
import view.insets.A0_2;
import view.insets.v_2;

/**
 * Padding is the base value plus the inset on left, top and right. Bottom keeps only its base; for
 * example, base top 8 with a top inset of 24 gives 32.
 */
public final class InsetsPaddingListener implements v_2 {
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
    public final A0_2 u(View view, A0_2 insets) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(view, "view");
                l0.b_2 insets2 = insets.a.h(647);
                Intrinsics.checkNotNullExpressionValue(insets2, "getInsets(...)");
                view.setPadding(left + insets2.a, top + insets2.b, right + insets2.c, bottom);
                // The insets are returned unchanged, so the caller gets the same object.
                return insets;
            default:
                Intrinsics.checkNotNullParameter(view, "view");
                l0.b_2 insets3 = insets.a.h(647);
                Intrinsics.checkNotNullExpressionValue(insets3, "getInsets(...)");
                view.setPadding(left + insets3.a, top + insets3.b, right + insets3.c, bottom);
                return insets;
        }
    }
}
