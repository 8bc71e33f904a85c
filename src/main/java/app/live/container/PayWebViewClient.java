package app.live.container;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zb.live.sdk.PayH5Activity;

/**
 * Every navigation goes through PayH5Activity.handleExternalUrl, and its result is returned as the
 * override decision.
 */
public final class PayWebViewClient extends WebViewClient {
    public final PayH5Activity activity;
    public PayWebViewClient(PayH5Activity payH5Activity) {
        super();
        activity = payH5Activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        Uri url;
        String strValueOf = "";
        // A null request or URL becomes "" rather than null.
        if (webResourceRequest != null && (url = webResourceRequest.getUrl()) != null) {
            String strValueOf2 = url.toString();
            if (strValueOf2 != null) {
                strValueOf = strValueOf2;
            }
        }
        return PayH5Activity.handleExternalUrl(activity, strValueOf);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String str) {
        // The string overload gets the same null handling, so both entry points agree.
        if (str == null) {
            str = "";
        }
        return PayH5Activity.handleExternalUrl(activity, str);
    }
}
