/*
 * Wraps a before-show step and a frame wait into one no-argument action. It runs beforeShow, then
 * asks WindowSnapshotCover to wait for a frame from either the content view or the web view. It
 * passes onDone and the captured generation through, so the cover runs onDone once. On timeout,
 * the cover skips onDone when the generation is stale or the cover is closed.
 */
package app.live.container;

import android.view.View;
import android.webkit.WebView;

import app.chat.DeferredAction;
import datastore.CallLifecycleHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Runs the before-show action, then waits for a frame: from the content view when the web view
 * is not shown, otherwise from the web view.
 */
public final class DeferredShowAction extends Lambda implements Function0 {
    public final DeferredAction beforeShow;
    public final View contentView;
    public final WebView webView;
    public final WindowSnapshotCover host;
    public final int generation;
    public final LiveHostActions onDone;

    public DeferredShowAction(DeferredAction beforeShow, View contentView, WebView webView, WindowSnapshotCover host, int generation, LiveHostActions onDone) {
        super(0);
        this.beforeShow = beforeShow;
        this.contentView = contentView;
        this.host = host;
        this.webView = webView;
        this.generation = generation;
        this.onDone = onDone;
    }

    @Override
    public final Object invoke() {
        beforeShow.invoke();
        LiveHostActions onDone = this.onDone;
        int generation = this.generation;
        WindowSnapshotCover host = this.host;
        WebView webView = this.webView;
        View contentView = this.contentView;
        // Visibility is checked after beforeShow has run, so that step can change which branch is
        // taken; webView must be non-null here.
        if (contentView != null && !webView.isShown()) {
            host.awaitFrame(generation, new CallLifecycleHandler(host, 4, contentView), onDone);
        } else {
            host.awaitFrame(generation, new WebFrameReadyHandler(host, webView, 0), onDone);
        }
        return Unit.INSTANCE;
    }
}
