package gift;

/**
 * One queued play. epoch is the GiftManager epoch it was made in; attempt is 1 for the retry after
 * a failed cached file.
 */
public final class GiftItem {
    public final String source;
    public final int loops;
    public final boolean centerCrop;
    public final int epoch;
    public final int attempt;

    public GiftItem(String source, int loops, boolean centerCrop, int epoch, int attempt) {
        this.source = source;
        this.loops = loops;
        this.centerCrop = centerCrop;
        this.epoch = epoch;
        this.attempt = attempt;
    }
}
