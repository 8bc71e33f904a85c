package datastore;

/**
 * Saved frame for a suspended flushWrite call. The mutex and counter are kept between steps.
 */
public final class StoreWriteContinuation extends m6.c_2 {
    public DataStoreEngine counter;
    public M6.a mutex;
    public Object result;
    public int label;
    public final DataStoreEngine store;

    public StoreWriteContinuation(DataStoreEngine store, m6.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Re-enters flushWrite, which continues from the label stored in this frame.
        return store.flushWrite(this);
    }
}
