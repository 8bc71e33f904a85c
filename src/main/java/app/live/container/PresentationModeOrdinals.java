/*
 * Builds a switch table over PresentationMode ordinals in which AUTOMATIC maps to case 1 and the
 * other modes stay 0.
 */
package app.live.container;

public abstract class PresentationModeOrdinals {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[PresentationMode.values().length];
        try {
            iArr[PresentationMode.AUTOMATIC.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        $EnumSwitchMapping$0 = iArr;
    }
}
