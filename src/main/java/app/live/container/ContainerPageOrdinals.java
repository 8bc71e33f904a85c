/*
 * Builds a table that turns each ContainerPage ordinal into a 1-based case number, HOME 1 and
 * RECHARGE 2, for switches over that enum; unset slots stay 0.
 */
package app.live.container;

public abstract class ContainerPageOrdinals {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] iArr = new int[ContainerPage.values().length];
        try {
            iArr[ContainerPage.HOME.ordinal()] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            iArr[ContainerPage.RECHARGE.ordinal()] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        $EnumSwitchMapping$0 = iArr;
    }
}
