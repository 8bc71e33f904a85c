package gift;

import app.bridge.PlaybackResultCallback;

/**
 * Runs on the main thread: queues the play under the epoch taken when it was requested, so a stop
 * in between drops it in playNext, and reports it queued.
 */
public final class EnqueuePlayTask implements Runnable {
    public final int epoch;
    public final GiftManager manager;
    public final String source;
    public final PlaybackResultCallback callback;
    public final int loops;
    public final boolean centerCrop;

    public EnqueuePlayTask(int epoch, GiftManager manager, String source, PlaybackResultCallback callback, int loops, boolean centerCrop) {
        this.epoch = epoch;
        this.manager = manager;
        this.source = source;
        this.callback = callback;
        this.loops = loops;
        this.centerCrop = centerCrop;
    }

    @Override
    public final void run() {
        this.manager.pendingPlays.addLast(new GiftItem(this.source, this.loops, this.centerCrop, this.epoch, 0));
        this.manager.playNext();
        this.callback.invoke(true);
    }
}
