/*
 * Sends each link navigation in the pay web page to PayH5Activity.handleExternalUrl, whose boolean
 * result decides whether the WebView's own load is cancelled.
 */
package app.live.container;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zb.live.sdk.PayH5Activity;

public final class PayWebViewClient extends WebViewClient {
    public final PayH5Activity activity;
    public PayWebViewClient(PayH5Activity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
        Uri url;
        // A missing request, URL or URL string becomes an empty string, so handleExternalUrl is
        // never given null.
        String strValueOf = "";
        if (request != null && (url = request.getUrl()) != null) {
            String strValueOf2 = url.toString();
            if (strValueOf2 != null) {
                strValueOf = strValueOf2;
            }
        }
        return PayH5Activity.handleExternalUrl(activity, strValueOf);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url == null) {
            url = "";
        }
        return PayH5Activity.handleExternalUrl(activity, url);
    }
}
