package gift;

import app.camera.B6_2;

/**
 * Rank rises with urgency. drainLoadQueue serves EVENT first and BACKGROUND last.
 */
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

    private static final n6.a $ENTRIES = B6_2.a(values());
}
