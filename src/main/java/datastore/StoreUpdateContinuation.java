package datastore;

/**
 * Saved frame for a suspended performUpdate call. Fields keep the store and the update state
 * between steps.
 */
public final class StoreUpdateContinuation extends m6.c_2 {
    public DataStoreImpl taken;
    public StoreResult mod;
    public boolean update;
    public Object result;
    public int label;
    public final DataStoreImpl owner;

    public StoreUpdateContinuation(DataStoreImpl owner, k6.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes false, so the values come from this frame's fields.
        return DataStoreImpl.performUpdate(this.owner, false, this);
    }
}
