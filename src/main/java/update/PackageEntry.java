package update;

/** One H5 package version as its manifest.json describes it: code, version and entry path. */
public final class PackageEntry {
    public final long code;
    public final String version;
    public final String entry;

    public PackageEntry(long code, String version, String entry) {
        this.code = code;
        this.version = version;
        this.entry = entry;
    }
}
