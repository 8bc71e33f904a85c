/*
 * Wraps platform WindowInsets in an implementation picked by SDK level and exposes its
 * system-window sides, equality and the raw insets. ofView and RootInsetsHelper.getRootInsets work
 * as a pair: ofView fetches root insets for an attached view, and getRootInsets builds them
 * through ofView with a null view, so the lookup does not recurse. subtract shrinks Insets side by
 * side without going below zero.
 */
package view.insets;

import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

import java.util.Objects;
import java.util.WeakHashMap;

import androidx.core.graphics.Insets;

public final class InsetsCompat {
    /**
     * Chosen once when the class loads: API 34 and up, API 30 and up, otherwise the base
     * singleton. These bands are coarser than the constructor's.
     */
    public static InsetsCompat VERSION_INSETS;
    public final InsetsImplBase insetsImpl;

    static {
        if (Build.VERSION.SDK_INT >= 34) {
            VERSION_INSETS = InsetsImplApi34.INSTANCE;
        } else if (Build.VERSION.SDK_INT >= 30) {
            VERSION_INSETS = InsetsImplApi30.INSTANCE;
        } else {
            VERSION_INSETS = InsetsImplBase.INSTANCE;
        }
    }

    /**
     * Each SDK band gets its own implementation, checked newest first. A device at API 33 gets
     * InsetsImplApi31, and one at API 27 gets InsetsImplApi21.
     */
    public InsetsCompat(WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= 35) {
            this.insetsImpl = new InsetsImplApi35(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 34) {
            this.insetsImpl = new InsetsImplApi34(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 31) {
            this.insetsImpl = new InsetsImplApi31(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 30) {
            this.insetsImpl = new InsetsImplApi30(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 29) {
            this.insetsImpl = new InsetsImplApi29(this, windowInsets);
        } else if (Build.VERSION.SDK_INT >= 28) {
            this.insetsImpl = new InsetsImplApi28(this, windowInsets);
        } else {
            this.insetsImpl = new InsetsImplApi21(this, windowInsets);
        }
    }

    /**
     * Each side drops by its amount and is clamped at zero, so left 10 minus 15 gives 0. When no
     * side changes, the same Insets object is returned. For example, insets (0, 24, 0, 48) minus
     * (10, 0, 0, 0) stays (0, 24, 0, 48) and comes back as the same object.
     */
    public static Insets subtract(Insets insets, int byLeft, int byTop, int byRight, int byBottom) {
        int left = Math.max(0, insets.left - byLeft);
        int top = Math.max(0, insets.top - byTop);
        int right = Math.max(0, insets.right - byRight);
        int bottom = Math.max(0, insets.bottom - byBottom);
        return (left == insets.left && top == insets.top && right == insets.right && bottom == insets.bottom) ? insets : Insets.of(left, top, right, bottom);
    }

    public static InsetsCompat ofView(View view, WindowInsets windowInsets) {
        // requireNonNull makes null insets fail here. A null or detached view gets insets without
        // root insets or a root view.
        InsetsCompat insetsCompat = new InsetsCompat(Objects.requireNonNull(windowInsets));
        if (view != null && view.isAttachedToWindow()) {
            WeakHashMap viewMap = ViewCompatState.viewMap;
            // Root insets are null when the view has no root window insets. They are set before
            // the root view is attached and bound, and updateInsets runs after those, before the
            // window's system UI visibility is copied in.
            InsetsCompat rootInsets = RootInsetsHelper.getRootInsets(view);
            InsetsImplBase insetsImplBase = insetsCompat.insetsImpl;
            insetsImplBase.setRootInsets(rootInsets);
            View rootView = view.getRootView();
            insetsImplBase.attachRootView(rootView);
            insetsImplBase.bindRootView(rootView);
            insetsImplBase.updateInsets();
            insetsImplBase.setWindowSystemUiVisibility(view.getWindowSystemUiVisibility());
        }
        return insetsCompat;
    }

    /**
     * Sides map to the system-window insets' left, top, right and bottom.
     */
    public final int getBottom() {
        return this.insetsImpl.getInsets().bottom;
    }

    public final int getLeft() {
        return this.insetsImpl.getInsets().left;
    }

    public final int getRight() {
        return this.insetsImpl.getInsets().right;
    }

    public final int getTop() {
        return this.insetsImpl.getInsets().top;
    }

    /**
     * Equality and hashCode both defer to the implementation, so two wrappers match when their
     * implementations do. A null implementation hashes to 0.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof InsetsCompat)) {
            return false;
        }
        InsetsCompat insetsCompat = (InsetsCompat) obj;
        return Objects.equals(this.insetsImpl, insetsCompat.insetsImpl);
    }

    /**
     * Only implementations that are WindowInsetsWrapper hold platform insets; any other
     * implementation gives null.
     */
    public final WindowInsets getWindowInsets() {
        InsetsImplBase insetsImplBase = this.insetsImpl;
        if (insetsImplBase instanceof WindowInsetsWrapper) {
            return ((WindowInsetsWrapper) insetsImplBase).windowInsets;
        }
        return null;
    }

    @Override
    public final int hashCode() {
        InsetsImplBase insetsImplBase = this.insetsImpl;
        if (insetsImplBase == null) {
            return 0;
        }
        return insetsImplBase.hashCode();
    }

    /**
     * Insets backed by the base implementation, with no platform WindowInsets behind them.
     */
    public InsetsCompat() {
        this.insetsImpl = new InsetsImplBase(this);
    }
}
