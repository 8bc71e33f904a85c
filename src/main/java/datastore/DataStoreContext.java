package datastore;

public final class DataStoreContext {
    public final E6.r_2 writer;
    public final m6.h_2 store;
    public final StoreResult state;
    public final k6.h_2 callerContext;

    public DataStoreContext(t6.p_2 update, E6.r_2 writer, StoreResult startState, k6.h_2 callerContext) {
        u6.i.f(callerContext, "callerContext");
        // update must be an m6.h_2, otherwise this cast throws ClassCastException.
        this.store = (m6.h_2) update;
        this.writer = writer;
        this.state = startState;
        this.callerContext = callerContext;
    }
}
