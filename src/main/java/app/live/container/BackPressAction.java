/*
 * Wraps one of three back-navigation steps on a CustomerServiceActivity as a no-argument function,
 * with the step chosen by the kind given at construction.
 */
package app.live.container;

import android.webkit.WebView;

import com.zb.live.sdk.CustomerServiceActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class BackPressAction extends Lambda<Object> implements Function0<Object> {
    public final int kind;
    public final CustomerServiceActivity activity;
    public BackPressAction(CustomerServiceActivity customerServiceActivity, int kind) {
        super(0);
        this.kind = kind;
        activity = customerServiceActivity;
    }

    @Override
    public final Object invoke() {
        // Kind 0 steps back in the embedded web history. Kind 1 forwards the press to the
        // activity's back dispatcher. Any other kind finishes the activity.
        switch (this.kind) {
            case 0:
                WebView webView = activity.webView;
                boolean wentBack = false;
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    wentBack = true;
                }

                // Boxed Boolean: false when the web view is null or has no earlier page, true
                // after goBack.
                return wentBack;
            case 1:
                activity.getOnBackPressedDispatcher().onBackPressed();
                return Unit.INSTANCE;
            default:
                activity.finish();
                return Unit.INSTANCE;
        }
    }
}
