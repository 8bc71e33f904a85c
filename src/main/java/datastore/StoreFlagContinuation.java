package datastore;

/**
 * Saved frame for a suspended release call. It keeps the write lock and debug flag.
 */
public final class StoreFlagContinuation extends m6.c_2 {
    public M6.c_2 write;
    public boolean debug;
    public Object item;
    public int label;
    public final StoreLocks store;

    public StoreFlagContinuation(StoreLocks store, m6.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object m(Object result) {
        this.item = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes null, so release continues from the fields saved here.
        return store.release(null, this);
    }
}
