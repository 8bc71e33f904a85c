package platform;

import android.os.Build;

/**
 * The device's SDK level, or null when it is not known (not positive).
 */
public final class SdkVersion {
    public static final Integer sdkInt = Build.VERSION.SDK_INT > 0 ? Integer.valueOf(Build.VERSION.SDK_INT) : null;
}
