/*
 * Adapts CallSession.traceRtc to a Kotlin Function2 bound to one session: invoke casts the event
 * to String and the data to Map, then forwards both.
 */
package tracing;

import java.util.Map;

import call.CallSession;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound reference to CallSession.traceRtc (index 4). */
public final class TraceRef extends FunctionReferenceImpl implements Function2 {
    public final int index;

    public TraceRef(int arity, Object receiver, Class owner, String name, String signature, int flags, int unused, int index) {
        super(arity, receiver, owner, name, signature, flags);
        this.index = index;
    }

    @Override
    public Object invoke(Object event, Object data) {
        ((CallSession) this.receiver).traceRtc((String) event, (Map) data);
        // Function2 has to return a value, and Unit stands in for the void traceRtc call.
        return Unit.INSTANCE;
    }
}
