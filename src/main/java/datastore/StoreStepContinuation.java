package datastore;

/**
 * Saved frame for a suspended executeStep call. flagRef is kept across the suspension.
 */
public final class StoreStepContinuation extends m6.c_2 {
    public u6.p_2 flagRef;
    public Object result;
    public int label;
    public final DataStoreImpl store;

    public StoreStepContinuation(DataStoreImpl store, m6.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes null and false, so executeStep must take everything it needs from this
        // frame.
        return this.store.executeStep(null, false, this);
    }
}
