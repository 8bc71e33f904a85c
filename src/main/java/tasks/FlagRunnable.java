package tasks;

import gift.GiftManager;

/**
 * Posted on GiftManager.handler when the room video starts or is lost. Kind 3 sets visible, which
 * lets visible and background preloads run, and drains the load queue.
 */
public final class FlagRunnable implements Runnable {
    public final GiftManager manager;
    public final boolean flag;

    public FlagRunnable(GiftManager manager, boolean flag, int kind) {
        this.manager = manager;
        this.flag = flag;
    }

    @Override
    public final void run() {
        this.manager.visible = this.flag;
        this.manager.drainLoadQueue();
    }
}
