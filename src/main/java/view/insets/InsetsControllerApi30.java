package view.insets;

import android.view.Window;

public final class InsetsControllerApi30 extends InsetsControllerCompat {
    /**
     * All three go through the insets controller only and ignore the window. Passing 0 clears the
     * appearance bit.
     */
    @Override
    public final void a(boolean z) {
        InsetsControllerHelper.setNavigationAppearance(this.controller, z ? 16 : 0);
    }

    @Override
    public final void b(boolean z) {
        InsetsControllerHelper.setStatusAppearance(this.controller, z ? 8 : 0);
    }

    @Override
    public final void c() {
        InsetsControllerHelper.setSwipeBehavior(this.controller);
    }

    public InsetsControllerApi30(Window window, C4.b_2 controllerHost) {
        super(window, controllerHost);
    }
}
