/*
 * Once the WebView reports that its current content has been rendered, hands the same view and
 * action to ViewDrawWaiter.whenLaidOut, so the action still waits for a drawn frame; the request
 * id is ignored.
 */
package app.live.container;

import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class WebVisualStateCallback extends WebView.VisualStateCallback {
    public final WebView webView;
    public final Function0<Unit> action;
    public WebVisualStateCallback(WebView webView, Function0<Unit> action) {
        this.webView = webView;
        this.action = action;
    }

    @Override
    public final void onComplete(long requestId) {
        ViewDrawWaiter.whenLaidOut(WindowSnapshotCover.snapshotHelper, webView, action);
    }
}
