package anim;

import com.tencent.qgame.animplayer.AnimView;
import com.tencent.qgame.animplayer.IAnimListener;

import gift.GiftItem;
import gift.GiftManager;

/**
 * VAP reports on its decode thread, so each report is handed to the main thread, where run() ends
 * the item or fails it. Kind 29 is the gift player's listener.
 */
public final class AnimListener implements IAnimListener, Runnable {
    public final GiftManager manager;
    public final GiftItem item;
    /** Null when the play completed, else the failure to report. */
    public volatile String failure;

    public AnimListener(GiftManager manager, GiftItem item, AnimView view, int kind) {
        this.manager = manager;
        this.item = item;
    }

    @Override
    public final void onVideoComplete() {
        this.manager.handler.post(this);
    }

    @Override
    public final void onFailed(int errorType, String errorMsg) {
        this.failure = "vap failed type=" + errorType + " " + errorMsg;
        this.manager.handler.post(this);
    }

    @Override
    public final void run() {
        if (this.failure == null) {
            this.manager.resetItem(this.item);
        } else {
            GiftManager.onPlaybackFailed(this.manager, this.item, this.failure);
        }
    }
}
