package tasks;

import android.view.ViewGroup;

import gift.GiftManager;

/**
 * Posted on GiftManager.handler after a gift container is attached. Kind 22 starts the plays that
 * queued while there was none, if that container is still the current one.
 */
public final class AttachTask implements Runnable {
    public final GiftManager manager;
    public final ViewGroup host;

    public AttachTask(GiftManager manager, int kind, ViewGroup host) {
        this.manager = manager;
        this.host = host;
    }

    @Override
    public final void run() {
        if (this.manager.containerRef != null && this.manager.containerRef.get() == this.host) {
            this.manager.playNext();
        }
    }
}
