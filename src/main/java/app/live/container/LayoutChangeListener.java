/*
 * Waits for a view's next layout pass and then starts the wait for a drawn frame, after which the
 * stored action runs; ViewDrawWaiter installs it when the view is not yet laid out. Mode 0 needs
 * the view to be a WebView and waits for its rendered content. Any other mode waits for the next
 * committed or drawn frame.
 */
package app.live.container;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final View view;
    public final Function0<Unit> action;
    public LayoutChangeListener(View view, Function0<Unit> action, int mode) {
        this.mode = mode;
        this.view = view;
        this.action = action;
    }

    @Override
    public final void onLayoutChange(View changedView, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0:
                // The listener removes itself first, so later layouts do not start the wait again.
                changedView.removeOnLayoutChangeListener(this);
                final WebView webView = (WebView) this.view;
                webView.postVisualStateCallback(0L, new WebVisualStateCallback(webView, this.action));
                break;
            default:
                changedView.removeOnLayoutChangeListener(this);
                final Function0<Unit> action = this.action;
                final View view = this.view;

                // Frame-commit callbacks exist only from API 29 and need hardware acceleration;
                // otherwise a one-shot draw listener is used instead.
                if (Build.VERSION.SDK_INT >= 29 && view.isHardwareAccelerated()) {
                    view.getViewTreeObserver().registerFrameCommitCallback(new DrawCommitRunnable(view, action, 0));
                } else {
                    final ViewTreeObserver observer = view.getViewTreeObserver();
                    observer.addOnDrawListener(new OneShotDrawListener(view, observer, action));
                }

                // Invalidating forces a new frame, so the commit or draw callback fires even when
                // nothing else has changed.
                view.invalidate();
                break;
        }
    }
}
