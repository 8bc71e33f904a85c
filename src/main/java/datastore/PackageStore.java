package datastore;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Kind 24: the on-disk store of H5 packages. rootDir holds one directory per version, each with its
 * manifest.json; a package is written into "version.staging" first and then moved in place. The
 * current version, its code and the pending (previous) version are kept in preferences.
 */
public final class PackageStore {
    public final int kind;
    public Object rootDir;
    public Object prefs;

    public PackageStore(Context context, int kind) {
        this.kind = kind;
        this.rootDir = new File(context.getFilesDir(), "live_h5");
        this.prefs = context.getSharedPreferences("live_h5_packages", Context.MODE_PRIVATE);
    }

    public String currentVersion() {
        return ((SharedPreferences) prefs).getString("current", null);
    }

    public long currentCode() {
        return ((SharedPreferences) prefs).getLong("current_code", 0L);
    }

    public String pendingVersion() {
        return ((SharedPreferences) prefs).getString("pending", null);
    }

    /** Makes version current with its code and records pending as the pending version. */
    public void commit(long code, String version, String pending) {
        ((SharedPreferences) prefs).edit()
                .putLong("current_code", code)
                .putString("current", version)
                .putString("pending", pending)
                .commit();
    }

    public File dirFor(String version) {
        return new File((File) rootDir, version);
    }

    /** A version is usable once its directory holds its manifest. */
    public boolean isValid(String version) {
        return new File(dirFor(version), "manifest.json").isFile();
    }

    /** Deletes every directory under rootDir whose name is not kept, staging ones included. */
    public void retainNames(Set<String> keep) {
        File[] kids = ((File) rootDir).listFiles();
        if (kids == null) return;
        for (File kid : kids) {
            if (!keep.contains(kid.getName())) deleteTree(kid);
        }
    }

    /** An empty staging directory for version. */
    public File stagingFor(String version) {
        File staging = dirFor(version + ".staging");
        deleteTree(staging);
        staging.mkdirs();
        return staging;
    }

    /** Moves the staged package of version in place of any copy already there. */
    public void install(String version) throws IOException {
        File dir = dirFor(version);
        deleteTree(dir);
        if (!dirFor(version + ".staging").renameTo(dir)) {
            throw new IOException("cannot install package " + version);
        }
    }

    private static void deleteTree(File file) {
        File[] kids = file.listFiles();
        if (kids != null) {
            for (File kid : kids) deleteTree(kid);
        }
        file.delete();
    }
}
