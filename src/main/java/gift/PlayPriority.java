/*
 * Ranks the three preload queues from BACKGROUND 0 to EVENT 2; drainLoadQueue tags each fetch with
 * one.
 */
package gift;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlayPriority {
    BACKGROUND(0),
    VISIBLE(1),
    EVENT(2);

    private final int rank;
    PlayPriority(int rank) {
        this.rank = rank;
    }
    public final int getRank() {
        return this.rank;
    }

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
