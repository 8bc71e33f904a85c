/*
 * Adapts the frame request from WindowSnapshotCover.awaitFrame to the cover's webFrameHook, which
 * is built as a reference to ViewDrawWaiter.afterWebFrame.
 */
package app.live.container;

import android.webkit.WebView;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.Unit;

/**
 * Passes the web view and the "ready" callback to the host's web-frame hook.
 * Every kind does the same work.
 */
public final class WebFrameReadyHandler extends Lambda implements Function1 {
    public final int kind;
    public final WindowSnapshotCover host;
    public final WebView webView;

    public WebFrameReadyHandler(WindowSnapshotCover host, WebView webView, int kind) {
        super(1);
        this.kind = kind;
        this.host = host;
        this.webView = webView;
    }

    @Override
    public final Object invoke(Object o) {
        // Kind is not used: DeferredShowAction passes 0 and refreshWebFrame passes 1, and both end
        // here.
        switch (kind) {
            case 0:
            case 1:
            default:
                // The argument is the completion callback from awaitFrame. The hook must call it
                // once the web view has drawn; otherwise the one-second timeout runs the action
                // instead.
                Function0 ready = (Function0) o;
                Intrinsics.checkNotNullParameter(ready, "ready");
                host.webFrameHook.invoke(webView, ready);
                return Unit.INSTANCE;
        }
    }
}
