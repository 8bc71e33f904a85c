/*
 * Presentation choices for the container; the switch table in PresentationModeOrdinals maps only
 * AUTOMATIC.
 */
package app.live.container;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PresentationMode {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN;
    private static final EnumEntries<PresentationMode> entries = EnumEntriesKt.enumEntries(values());
}
