package update;

/** A newer H5 package that the update check downloaded, verified and unpacked into the store. */
public final class UpdateResult {
    public final long code;
    public final String version;

    public UpdateResult(long code, String version) {
        this.code = code;
        this.version = version;
    }
}
