/*
 * Wraps a bound CallSession receiver as a no-argument Kotlin function: each invoke calls refresh
 * on it and returns Unit.
 */
package adapters;

import call.CallSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound reference to CallSession.refresh (index 5). */
public final class RefreshRef extends FunctionReferenceImpl implements Function0 {
    public final int index;

    public RefreshRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int index) {
        // FunctionReferenceImpl keeps the receiver here, which invoke then casts to CallSession.
        super(arity, receiver, owner, name, signature, flags);
        this.index = index;
    }

    @Override
    public Object invoke() {
        ((CallSession) this.receiver).refresh();
        return Unit.INSTANCE;
    }
}
