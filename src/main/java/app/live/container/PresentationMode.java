package app.live.container;

import kotlin.enums.EnumEntries;
import app.camera.B6_2;

/**
 * Declaration order fixes the ordinals that PresentationModeOrdinals indexes.
 */
public enum PresentationMode {
    AUTOMATIC,
    EMBEDDED,
    FULL_SCREEN;
    private static final EnumEntries<PresentationMode> entries = B6_2.a(values());
}
