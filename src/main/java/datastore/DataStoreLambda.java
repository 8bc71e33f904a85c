package datastore;

/**
 * Picks one of three behaviours by index; the type target must have depends on index, and a
 * mismatch throws ClassCastException.
 */
public final class DataStoreLambda implements H6.e_2 {
    public final int index;
    public final Object target;

    public DataStoreLambda(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public final Object e(Object p0, k6.c_2 continuation) {
        switch (this.index) {
            case 0: {
                DataStoreImpl dataStoreImpl = (DataStoreImpl) this.target;
                // A FinalFailure in the state flow means the store has finished, so no update is
                // attempted.
                if (!(dataStoreImpl.stateFlow.p() instanceof FinalFailure)) {
                    Object obj = DataStoreImpl.performUpdate(dataStoreImpl, true, continuation);
                    // The suspension marker is passed straight up so the caller suspends too.
                    if (obj == l6.a.COROUTINE_SUSPENDED) {
                        return obj;
                    }
                }
                return f6.k_2.a;
            }
            case 1: {
                ((u6.r_2) this.target).a = p0;
                // The value is stored in target before the throw, so it can still be read
                // afterwards.
                throw new I6.a(this);
            }
            default: {
                ((s0.a) this.target).accept(p0);
                return f6.k_2.a;
            }
        }
    }
}
