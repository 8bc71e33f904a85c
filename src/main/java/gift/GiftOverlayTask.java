package gift;

import android.view.View;
import android.view.ViewGroup;

/**
 * Posted on GiftManager.handler when the host Activity lets go of the gift container. Kind 0 stops
 * playback; kind 1 takes both players out of the container, so the next play builds new ones in
 * whatever container comes next.
 */
public final class GiftOverlayTask implements Runnable {
    public final GiftManager manager;
    public final int kind;

    public GiftOverlayTask(GiftManager manager, int kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public final void run() {
        GiftManager gm = this.manager;
        if (this.kind == 0) {
            gm.stopPlayback();
            return;
        }
        detach(gm.svgaView);
        detach(gm.vapView);
        gm.svgaView = null;
        gm.vapView = null;
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
