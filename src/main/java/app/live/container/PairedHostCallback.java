package app.live.container;

import android.app.Activity;

import com.zb.live.sdk.LiveContainerFragment;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

/**
 * Kind 1 (the host activity): the page's screen-capture page (live_setScreenCapturePage), applied on
 * the UI thread. Kind 0 (the feed controller) is built by the container and never registered.
 */
public final class PairedHostCallback extends Lambda implements Function2 {
    public final Object host;
    public final LiveContainerFragment fragment;
    public final int kind;

    public PairedHostCallback(Object host, LiveContainerFragment fragment, int kind) {
        super(2);
        this.host = host;
        this.fragment = fragment;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object first, Object second) {
        if (kind == 0) {
            throw new UnsupportedOperationException("issue 11: the feed controller's paired callback");
        }
        String page = (String) first;
        boolean roomVisible = (Boolean) second;
        ((Activity) host).runOnUiThread(() -> fragment.updateScreenCaptureState(page, roomVisible));
        return Unit.INSTANCE;
    }
}
