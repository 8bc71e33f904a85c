/*
 * Used as a frame-commit callback by ViewDrawWaiter and LayoutChangeListener. It does not run the
 * action inside that callback; it posts the action back onto the view's queue.
 */
package app.live.container;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DrawCommitRunnable implements Runnable {
    public final int kind;
    public final View view;
    public final Function0<Unit> action;
    public DrawCommitRunnable(View view, Function0<Unit> action, int kind) {
        this.kind = kind;
        this.view = view;
        this.action = action;
    }

    @Override
    public final void run() {
        // Kind 0 uses an ordinary post. Any other kind waits for the next animation frame with
        // postOnAnimation. Both wrap the action in an InvokeRunnable.
        switch (this.kind) {
            case 0:
                InvokeRunnable runnable = new InvokeRunnable(action, 0);
                view.post(runnable);
                break;
            default:
                InvokeRunnable animationRunnable = new InvokeRunnable(action, 1);
                view.postOnAnimation(animationRunnable);
                break;
        }
    }
}
