package app.live.container;

import android.app.Activity;

import com.zb.live.sdk.LiveContainerFragment;

import app.live.feed.FeedController;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * The page's screen-capture page (live_setScreenCapturePage), applied on the UI thread: kind 1
 * through the host activity (the bridge's pageBridge), kind 0 through the feed controller's pager
 * (the container builds it with the native feed and registers none).
 */
public final class ScreenCapturePageCallback extends Lambda implements Function2 {
    public final Object host;
    public final LiveContainerFragment fragment;
    public final int kind;

    public ScreenCapturePageCallback(Object host, LiveContainerFragment fragment, int kind) {
        super(2);
        this.host = host;
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        String page = (String) first;
        boolean roomVisible = (Boolean) second;
        if (kind == 0) {
            ((FeedController) host).postToPager(() -> {
                fragment.updateScreenCaptureState(page, roomVisible);
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        }
        ((Activity) host).runOnUiThread(() -> fragment.updateScreenCaptureState(page, roomVisible));
        return Unit.INSTANCE;
    }
}
