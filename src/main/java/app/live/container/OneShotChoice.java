package app.live.container;

import f6.Unit;
import t6.Function1;
import u6.Lambda;
import u6.o_2;

/**
 * Handles a true/false answer at most once: true runs the first action; false marks the
 * second flag and runs the second action. Later calls are ignored.
 */
public final class OneShotChoice extends Lambda implements Function1 {
    public final o_2 guard;
    public final HttpRequestTask onTrueAction;
    public final o_2 falseFlag;
    public final HttpRequestTask onFalseAction;

    public OneShotChoice(o_2 guard, HttpRequestTask onTrueAction, o_2 falseFlag, HttpRequestTask onFalseAction) {
        super(1);
        this.guard = guard;
        this.onTrueAction = onTrueAction;
        this.falseFlag = falseFlag;
        this.onFalseAction = onFalseAction;
    }

    @Override
    public final Object invoke(Object value) {
        // The value must be a non-null Boolean; null throws when unboxed.
        boolean result = (Boolean) value;
        o_2 guard = this.guard;
        // The guard is set before either action runs, so a second answer is dropped, even one that
        // arrives while an action is still running.
        if (!guard.a) {
            guard.a = true;
            if (result) {
                onTrueAction.invoke();
            } else {
                // falseFlag is set before onFalseAction runs, so the action already sees it as
                // true.
                falseFlag.a = true;
                onFalseAction.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
