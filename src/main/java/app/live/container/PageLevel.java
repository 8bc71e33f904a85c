package app.live.container;

import kotlin.enums.EnumEntries;
import app.camera.B6_2;

/**
 * Result of PageRouter.resolvePageLevel. It is PRIMARY only when the current page is the entry
 * page and neither flag is set.
 */
public enum PageLevel {
    PRIMARY,
    SECONDARY;
    private static final EnumEntries<PageLevel> entries = B6_2.a(values());
}
