/*
 * Turns a one-argument call into a call on the bound CallSession. The index fixed at construction
 * picks the event, and the argument is cast to the type that event takes.
 */
package refs;

import call.CallSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Bound references to CallSession's one-argument events, chosen by index: 8 connection, 9 peer,
 * 10 fail, 11 peerCameraOff.
 */
public final class FunctionRef extends FunctionReferenceImpl implements Function1 {
    public final int index;

    /**
     * The first six arguments go to FunctionReferenceImpl; unused is not kept, and index picks the
     * event.
     */
    public FunctionRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int index) {
        super(arity, receiver, owner, name, signature, flags);
        this.index = index;
    }

    @Override
    public Object invoke(Object value) {
        CallSession session = (CallSession) this.receiver;
        switch (index) {
            case 8:
                session.connection((Boolean) value);
                break;
            case 9:
                session.peer((Boolean) value);
                break;
            case 10:
                session.fail((String) value);
                break;
            // Every index other than 8, 9 or 10 lands here.
            default:
                session.peerCameraOff((Boolean) value);
                break;
        }
        return Unit.INSTANCE;
    }
}
