package app.camera;

/**
 * The gift asset check: a source under file:///android_asset/ or asset:// names a file in the
 * app's assets, and a() gives its path there. Any other source gives null and is downloaded.
 */
public final class J6_2 {
    private static final String[] PREFIXES = {"file:///android_asset/", "asset://"};

    private J6_2() {
    }

    public static String a(String source) {
        for (String prefix : PREFIXES) {
            if (source.startsWith(prefix)) {
                return source.substring(prefix.length());
            }
        }
        return null;
    }
}
