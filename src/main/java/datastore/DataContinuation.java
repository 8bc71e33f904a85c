package datastore;

/**
 * Saved frame for a suspended awaitUpdate call. It keeps the owning engine between steps.
 */
public final class DataContinuation extends m6.c_2 {
    public DataStoreEngine owner;
    public Object value;
    public int label;
    public final DataStoreEngine store;

    public DataContinuation(DataStoreEngine store, m6.c_2 continuation) {
        super(continuation);
        this.store = store;
    }

    @Override
    public final Object m(Object result) {
        this.value = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Re-enters awaitUpdate, which continues from the label saved here.
        return store.awaitUpdate(this);
    }
}
