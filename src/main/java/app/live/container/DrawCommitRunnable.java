package app.live.container;

import android.view.View;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DrawCommitRunnable implements Runnable {
    public final int kind;
    public final View view;
    public final Function0<Unit> action;
    public DrawCommitRunnable(View view, Function0<Unit> function0, int i) {
        this.kind = i;
        this.view = view;
        action = function0;
    }

    /**
     * Kind 0 posts the action as a normal message after the frame commits. Other kinds post it for
     * the next animation frame.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                InvokeRunnable runnableInvokeRunnable = new InvokeRunnable(action, 0);
                view.post(runnableInvokeRunnable);
                break;
            default:
                InvokeRunnable runnableInvokeRunnable2 = new InvokeRunnable(action, 1);
                view.postOnAnimation(runnableInvokeRunnable2);
                break;
        }
    }
}
