package datastore;

/**
 * Saved frame for a suspended run call. It keeps the block, the action, the value reference and
 * the store between steps.
 */
public final class ActionContinuation extends m6.c_2 {
    public int label;
    public Object block;
    public Object action;
    public Object debug;
    public u6.r_2 valueRef;
    public DataStoreImpl store;
    public Object result;
    public final StoreAction owner;

    public ActionContinuation(StoreAction owner, m6.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Sign bit marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        // Resumption passes null, so run continues from this frame's fields.
        return this.owner.run(null, this);
    }
}
