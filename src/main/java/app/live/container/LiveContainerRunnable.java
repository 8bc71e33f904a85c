package app.live.container;

import app.live.feed.FeedController;
import com.zb.live.sdk.LiveContainerFragment;
import logging.AppLog;

/**
 * Posted task that runs one of several [LiveContainerFragment] actions, chosen by kind.
 */
public final class LiveContainerRunnable implements Runnable {
    public final int kind;
    public final LiveContainerFragment fragment;
    /** Kind 3: whether live_setFeedVisible shows or hides the native feed. */
    public boolean visible;

    public LiveContainerRunnable(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Kinds 0 to 3 each call one fragment action. Any other kind only logs.
        switch (kind) {
            case 0:
                LiveContainerFragment.onRecoverSurfaceRunnable(fragment);
                return;
            case 1:
                LiveContainerFragment.onBackHistoryRunnable(fragment);
                return;
            case 2:
                LiveContainerFragment.onStandaloneCloseRunnable(fragment);
                return;
            case 3:
                fragment.setNativeFeedSurfaceVisible(visible);
                return;
            default:
            {
                boolean requested;
                // Reads the visibility when the task runs, not when it was posted.
                requested = fragment.feedSurfaceVisible;
                AppLog.info("LiveContainerFragment", "recommend retry requested visible=" + requested);
                return;
            }
        }
    }

    /**
     * This constructor always yields kind 3, which shows or hides the feed as visible says.
     */
    public LiveContainerRunnable(LiveContainerFragment fragment, boolean visible) {
        this.kind = 3;
        this.fragment = fragment;
        this.visible = visible;
    }

    /**
     * This constructor always yields kind 4, which takes the logging branch.
     */
    public LiveContainerRunnable(LiveContainerFragment fragment, FeedController feedController) {
        this.kind = 4;
        this.fragment = fragment;
    }
}
