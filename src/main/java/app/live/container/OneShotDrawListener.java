/*
 * Draw listener that acts on the first draw only. It sets a flag so that later draws are ignored,
 * then posts a DrawListenerRunnable carrying the observer, itself, the view and the action,
 * instead of doing the work inside the draw pass.
 */
package app.live.container;

import android.view.View;
import android.view.ViewTreeObserver;

import app.view.DrawListenerRunnable;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class OneShotDrawListener implements ViewTreeObserver.OnDrawListener {
    public boolean fired;
    public final View view;
    public final ViewTreeObserver observer;
    public final Function0<Unit> action;

    public OneShotDrawListener(View view, ViewTreeObserver observer, Function0<Unit> action) {
        this.view = view;
        this.observer = observer;
        this.action = action;
    }

    @Override
    public final void onDraw() {
        // The flag covers further onDraw calls that arrive before the posted work runs.
        if (fired) {
            return;
        }
        fired = true;

        final DrawListenerRunnable runnable = new DrawListenerRunnable(observer, this, view, action);
        view.post(runnable);
    }
}
