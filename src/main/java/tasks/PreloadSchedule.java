package tasks;

import java.util.ArrayDeque;
import java.util.ArrayList;

import gift.GiftManager;
import gift.PlayPriority;

/**
 * Runs on the main thread: puts each source at the back of the load queue of its priority, once
 * per queue, and drains. drainLoadQueue skips sources that are cached or loading by then. Kind 19
 * is the gift preload.
 */
public final class PreloadSchedule implements Runnable {
    public final ArrayList sources;
    public final GiftManager manager;
    public final PlayPriority priority;

    public PreloadSchedule(ArrayList sources, GiftManager manager, PlayPriority priority, int kind) {
        this.sources = sources;
        this.manager = manager;
        this.priority = priority;
    }

    @Override
    public final void run() {
        GiftManager gm = this.manager;
        ArrayDeque queue = this.priority == PlayPriority.EVENT ? gm.eventQueue
                : this.priority == PlayPriority.VISIBLE ? gm.visibleQueue : gm.backgroundQueue;
        for (Object source : this.sources) {
            if (!queue.contains(source)) {
                queue.addLast(source);
            }
        }
        gm.drainLoadQueue();
    }
}
