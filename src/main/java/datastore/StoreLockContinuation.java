package datastore;

/**
 * Saved frame for a suspended acquire call. It keeps the write lock and counter.
 */
public final class StoreLockContinuation extends m6.c_2 {
    public Object counter;
    public M6.c_2 write;
    public Object item;
    public int label;
    public final StoreLocks store;

    public StoreLockContinuation(StoreLocks store, m6.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object m(Object result) {
        this.item = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes null, so acquire continues from the fields saved here.
        return store.acquire(null, this);
    }
}
