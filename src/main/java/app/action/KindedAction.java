package app.action;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/** Kind 13: runs the wrapped action and reports the back press consumed. */
public final class KindedAction extends Lambda implements Function0 {
    public final int kind;
    public final Function0 action;

    public KindedAction(int kind, Function0 action) {
        super(0);
        this.kind = kind;
        this.action = action;
    }

    @Override
    public Object invoke() {
        action.invoke();
        return Boolean.TRUE;
    }
}
