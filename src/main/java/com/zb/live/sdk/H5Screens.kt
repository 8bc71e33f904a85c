package com.zb.live.sdk

import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import androidx.activity.ComponentActivity

/** The pay H5 screen (pay_openH5, CallUiHandler kind 3), on the URL in extra_pay_url. */
class PayH5Activity : ComponentActivity() {
    // TODO(issue 14): the WebView on extra_pay_url with PayWebViewClient, back leaves the screen.

    companion object {
        /** Loads http(s) URLs in place; any other scheme goes out as an intent. True when handled. */
        @JvmStatic
        fun handleExternalUrl(activity: PayH5Activity, url: String): Boolean =
            TODO("issue 14: hand non-http(s) URLs to the system")
    }
}

/** The customer-service H5 screen (customer_openH5). */
class CustomerServiceActivity : ComponentActivity() {
    @JvmField var webView: WebView? = null
    @JvmField var currentUrl: String = ""
    @JvmField var hasError = false
    @JvmField var errorPanel: View? = null
    @JvmField var progressBar: ProgressBar? = null
    // TODO(issue 14): the views, CustomerServiceWebClient, back through BackPressCallback/BackPressAction.

    companion object {
        /** Shows the error panel with the message. */
        @JvmStatic
        fun showError(activity: CustomerServiceActivity, message: String): Unit =
            TODO("issue 14: show the error panel with the message")
    }
}
