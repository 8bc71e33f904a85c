package datastore;

/**
 * Terminal state. Once it is in the state flow, DataStoreLambda skips any further updates.
 */
public final class FinalFailure extends StoreResult {
    public final Throwable finishedException;

    public FinalFailure(Throwable finishedException) {
        // Its version is Integer.MAX_VALUE, the largest value an int can hold.
        super(Integer.MAX_VALUE);
        this.finishedException = finishedException;
    }
}
