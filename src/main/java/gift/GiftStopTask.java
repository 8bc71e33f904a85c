package gift;

/**
 * Posted on GiftManager.handler to stop playback there (gift_stop, exit to feed, room teardown).
 * Kind 2 is the stop.
 */
public final class GiftStopTask implements Runnable {
    public final GiftManager manager;

    public GiftStopTask(GiftManager manager, int kind) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        this.manager.stopPlayback();
    }
}
