/*
 * Tab bar placements, each carrying the string returned by getH5Value: "bottom-tabs" or
 * "top-tabs".
 */
package app.live.container;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TabBarStyle {
    BOTTOM_TABS("bottom-tabs"),
    TOP_TABS("top-tabs");
    private static final EnumEntries<TabBarStyle> entries = EnumEntriesKt.enumEntries(values());
    private final String h5Value;
    TabBarStyle(String h5Value) {
        this.h5Value = h5Value;
    }

    public final String getH5Value() {
        return h5Value;
    }
}
