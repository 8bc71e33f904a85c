// Stand-in for androidx.core's package-private WindowInsetsCompat.Impl, the base of the insets
// implementations that the InsetsCompat copy picks by SDK level: it keeps the root data that
// InsetsCompat.ofView hands it, and holds no insets of its own.
package view.insets;

import android.view.View;

import androidx.core.graphics.Insets;

public class InsetsImplBase {
    public static final InsetsCompat INSTANCE = new InsetsCompat();
    public final InsetsCompat host;
    public InsetsCompat rootInsets;
    public View rootView;
    public int systemUiVisibility;

    public InsetsImplBase(InsetsCompat host) {
        this.host = host;
    }

    /** The system-window insets. */
    public Insets getInsets() {
        return Insets.NONE;
    }

    public void setRootInsets(InsetsCompat rootInsets) {
        this.rootInsets = rootInsets;
    }

    public void attachRootView(View rootView) {
        this.rootView = rootView;
    }

    public void bindRootView(View rootView) {
        this.rootView = rootView;
    }

    public void updateInsets() {
    }

    public void setWindowSystemUiVisibility(int visibility) {
        this.systemUiVisibility = visibility;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj.getClass() == getClass() && getInsets().equals(((InsetsImplBase) obj).getInsets());
    }

    @Override
    public int hashCode() {
        return getInsets().hashCode();
    }
}
