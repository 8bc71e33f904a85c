/*
 * Static setup picks one shared RandomProvider for the whole hierarchy and creates the shared
 * RandomUtil. It uses SafeRandomProvider only when the recorded SDK level is known and below 34;
 * otherwise, including a null level, it uses FallbackRandomProvider.
 */
package util.random;

import platform.SdkVersion;

import fallback.FallbackRandomProvider;

public abstract class RandomBase {

    public static final RandomUtil utils;
    public static final RandomProvider provider;

    static {
        RandomUtil defaultUtil = new RandomUtil();
        utils = defaultUtil;
        Integer sdkInt = SdkVersion.sdkInt;
        RandomProvider selected;
        if (sdkInt != null && sdkInt < 34) {
            selected = new SafeRandomProvider();
        } else {
            selected = new FallbackRandomProvider();
        }

        provider = selected;
    }

    public RandomBase() {
    }

    /**
     * The int argument is ignored; it only gives subclasses a separate constructor to call.
     */
    public RandomBase(int unused) {
    }
}
