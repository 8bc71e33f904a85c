package app.live.container;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * One-shot listener. Mode 0 waits for the WebView's visual state, and any other mode waits for the
 * next drawn frame.
 */
public final class LayoutChangeListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final View view;
    public final Function0<Unit> action;
    public LayoutChangeListener(View view, Function0<Unit> function0, int i) {
        this.mode = i;
        this.view = view;
        action = function0;
    }

    @Override
    public final void onLayoutChange(View changedView, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.mode) {
            case 0:
                // Removed first, so further layout changes do not run it again.
                changedView.removeOnLayoutChangeListener(this);
                final WebView webView = (WebView) this.view;
                webView.postVisualStateCallback(0L, new WebVisualStateCallback(webView, this.action));
                break;
            default:
                changedView.removeOnLayoutChangeListener(this);
                final Function0<Unit> action2 = this.action;
                final View view2 = this.view;

                // Frame commit callbacks exist from API 29 and only for hardware-accelerated
                // views. Otherwise the first onDraw is used.
                if (Build.VERSION.SDK_INT >= 29 && view2.isHardwareAccelerated()) {
                    view2.getViewTreeObserver().registerFrameCommitCallback(new DrawCommitRunnable(view2, action2, 0));
                } else {
                    final ViewTreeObserver observer = view2.getViewTreeObserver();
                    observer.addOnDrawListener(new OneShotDrawListener(view2, observer, action2));
                }

                // Forces a draw, so the callback fires even if nothing else invalidates.
                view2.invalidate();
                break;
        }
    }
}
