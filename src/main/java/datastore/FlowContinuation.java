package datastore;

import java.io.Serializable;
import java.util.Iterator;

/**
 * Saved frame for a suspended collect call. It keeps the iterator and the current item.
 */
public final class FlowContinuation extends m6.c_2 {
    public Serializable store;
    public Iterator counter;
    public Object item;
    public int label;

    public FlowContinuation(k6.c_2 continuation) {
        super(continuation);
    }

    @Override
    public final Object m(Object result) {
        this.item = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes nulls, so collect must take its state from this frame.
        return flow.Collector.collect(null, null, this);
    }
}
