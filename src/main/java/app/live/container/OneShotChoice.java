package app.live.container;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;


/**
 * Handles a true/false answer at most once: true runs the first action; false marks the
 * second flag and runs the second action. Later calls are ignored.
 */
public final class OneShotChoice extends Lambda implements Function1 {
    public final Ref.BooleanRef guard;
    public final LiveHostActions onTrueAction;
    public final Ref.BooleanRef falseFlag;
    public final LiveHostActions onFalseAction;

    public OneShotChoice(Ref.BooleanRef guard, LiveHostActions onTrueAction, Ref.BooleanRef falseFlag, LiveHostActions onFalseAction) {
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
        Ref.BooleanRef guard = this.guard;
        // The guard is set before either action runs, so a second answer is dropped, even one that
        // arrives while an action is still running.
        if (!guard.element) {
            guard.element = true;
            if (result) {
                onTrueAction.invoke();
            } else {
                // falseFlag is set before onFalseAction runs, so the action already sees it as
                // true.
                falseFlag.element = true;
                onFalseAction.invoke();
            }
        }
        return Unit.INSTANCE;
    }
}
