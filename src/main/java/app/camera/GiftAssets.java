package app.camera;

/**
 * The gift asset check: a source under file:///android_asset/ or asset:// names a file in the
 * app's assets, and assetPath() gives its path there. Any other source gives null and is downloaded.
 */
public final class GiftAssets {
    private static final String[] PREFIXES = {"file:///android_asset/", "asset://"};

    private GiftAssets() {
    }

    public static String assetPath(String source) {
        for (String prefix : PREFIXES) {
            if (source.startsWith(prefix)) {
                return source.substring(prefix.length());
            }
        }
        return null;
    }
}
