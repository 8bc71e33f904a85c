/*
 * Runs a stored no-argument action, so a Kotlin function can be handed to View.post or
 * postOnAnimation. DrawCommitRunnable picks the kind, and both kinds invoke the action the same
 * way.
 */
package app.live.container;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class InvokeRunnable implements Runnable {
    public final int kind;
    public final Function0<Unit> action;
    public InvokeRunnable(Function0<Unit> action, int kind) {
        this.kind = kind;
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                action.invoke();
                return;
            default:
                action.invoke();
                return;
        }
    }
}
