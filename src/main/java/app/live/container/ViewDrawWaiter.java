/*
 * Runs an action only after a view has produced a frame. whenLaidOut waits for layout when needed,
 * then uses a frame-commit callback on hardware-accelerated views from API 29, or a one-shot draw
 * listener otherwise, and invalidates the view to force that frame. afterWebFrame waits for a
 * visual-state callback, which then also goes through whenLaidOut.
 */
package app.live.container;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ViewDrawWaiter {
    /** Runs the action after the view's next drawn frame (WindowSnapshotCover.windowFrameHook). */
    public final void afterWindowFrame(View view, Function0<Unit> action) {
        whenLaidOut(this, view, action);
    }

    /** Runs the action once the web view has drawn its current content (WindowSnapshotCover.webFrameHook). */
    public final void afterWebFrame(WebView webView, Function0<Unit> action) {
        // A view that is not laid out, or has a layout pending, has no settled frame yet, so the
        // wait starts after the next layout through LayoutChangeListener mode 0.
        if (!webView.isLaidOut() || webView.isLayoutRequested()) {
            webView.addOnLayoutChangeListener(new LayoutChangeListener(webView, action, 0));
        } else {
            // WebVisualStateCallback does not check the request id 0.
            webView.postVisualStateCallback(0L, new WebVisualStateCallback(webView, action));
        }
    }

    public static final void whenLaidOut(ViewDrawWaiter viewDrawWaiter, View view, Function0<Unit> action) {
        viewDrawWaiter.getClass();
        // The same layout test as afterWebFrame, but mode 1 goes straight to the frame wait after
        // layout instead of through a visual-state callback.
        if (!view.isLaidOut() || view.isLayoutRequested()) {
            view.addOnLayoutChangeListener(new LayoutChangeListener(view, action, 1));
            return;
        }
        if (Build.VERSION.SDK_INT < 29 || !view.isHardwareAccelerated()) {
            ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
            viewTreeObserver.addOnDrawListener(new OneShotDrawListener(view, viewTreeObserver, action));
        } else {
            view.getViewTreeObserver().registerFrameCommitCallback(new DrawCommitRunnable(view, action, 0));
        }
        view.invalidate();
    }
}
