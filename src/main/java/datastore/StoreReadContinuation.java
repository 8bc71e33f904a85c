package datastore;

import java.io.Serializable;

/**
 * Saved frame for a suspended performRead call. The fields carry the state, the value reference
 * and the counters between steps.
 */
public final class StoreReadContinuation extends m6.c_2 {
    public int label;
    public Object update;
    public Object item;
    public Serializable state;
    public u6.r_2 valueRef;
    public boolean write;
    public int count;
    public Object value;
    public final DataStoreImpl owner;

    public StoreReadContinuation(DataStoreImpl owner, m6.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.value = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes false, so performRead continues from the fields saved here.
        return DataStoreImpl.performRead(this.owner, false, this);
    }
}
