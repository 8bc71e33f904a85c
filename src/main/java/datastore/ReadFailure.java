package datastore;

/**
 * Records a read that failed, together with the version that was passed in.
 */
public final class ReadFailure extends StoreResult {

    public final Throwable readException;

    public ReadFailure(int version, Throwable readException) {
        super(version);
        u6.i.f(readException, "readException");
        this.readException = readException;
    }

}
