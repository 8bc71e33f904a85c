/*
 * PageRouter.resolvePageLevel returns PRIMARY only for the entry page itself and SECONDARY
 * otherwise.
 */
package app.live.container;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PageLevel {
    PRIMARY,
    SECONDARY;
    private static final EnumEntries<PageLevel> entries = EnumEntriesKt.enumEntries(values());
}
