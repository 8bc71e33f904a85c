/*
 * Decides which links the embedded customer-service web view may load, and keeps the activity's
 * progress bar, error panel, currentUrl and hasError in step with page loads. A URL is allowed
 * when CustomerLinkResolver.resolve returns non-null for it. Otherwise a toast is shown and the
 * load is cancelled. Only main-frame failures reach CustomerServiceActivity.showError.
 */
package app.live.container;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zb.live.sdk.CustomerServiceActivity;

import app.camera.CustomerLinkResolver;

/**
 * Handles page lifecycle and URL routing for the embedded service web view.
 */
public final class CustomerServiceWebClient extends WebViewClient {

    public final CustomerServiceActivity activity;

    public CustomerServiceWebClient(CustomerServiceActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Sub-frame and null requests are never intercepted, so iframes load whatever they ask
        // for.
        if (request == null || !request.isForMainFrame()) {
            return false;
        }
        String url = request.getUrl().toString();
        // Returning false lets the web view carry on; returning true below cancels the navigation
        // after the toast.
        if (CustomerLinkResolver.resolve(url) != null) {
            return false;
        }
        Toast.makeText(activity, "暂不支持打开此链接", Toast.LENGTH_SHORT).show();
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The older string overload does no main-frame check and turns a null URL into an empty
        // string before resolving.
        if (CustomerLinkResolver.resolve(url != null ? url : "") != null) {
            return false;
        }
        Toast.makeText(activity, "暂不支持打开此链接", Toast.LENGTH_SHORT).show();
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Remember the resolved URL and reset the error and progress views.
        String self = url != null ? url : "";
        String primary = CustomerLinkResolver.resolve(self);
        // An unresolved URL leaves currentUrl at its last value, while the error and progress
        // state is still reset.
        if (primary != null) {
            activity.currentUrl = primary;
        }
        activity.hasError = false;
        activity.errorPanel.setVisibility(View.GONE);
        activity.progressBar.setProgress(0); // reset between page loads
        activity.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        // Only the progress bar is hidden; an error panel shown during the load stays visible.
        activity.progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
        if (request != null && request.isForMainFrame()) {
            CustomerServiceActivity.showError(activity, "网络连接异常，请检查网络后重试");
        }
    }

    @Override
    public final void onReceivedHttpError(
            WebView view, WebResourceRequest request, WebResourceResponse response) {
        // A null response counts as status 0 and never shows an error; a 404 on the main frame
        // does, a 304 does not.
        if (request != null
                && request.isForMainFrame()
                && (response != null ? response.getStatusCode() : 0) >= 400) {
            CustomerServiceActivity.showError(activity, "客服页面暂时无法打开，请稍后重试");
        }
    }
}
