package datastore;

/**
 * Saved frame for a suspended resumeStep call. Its fields keep locals across the suspension.
 */
public final class StoreResumeContinuation extends m6.c_2 {
    public DataStoreImpl store;
    public int step;
    public Object result;
    public int label;
    public final DataStoreImpl owner;

    public StoreResumeContinuation(DataStoreImpl owner, m6.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Re-enters resumeStep with this frame, which carries on from the saved label.
        return this.owner.resumeStep(this);
    }
}
