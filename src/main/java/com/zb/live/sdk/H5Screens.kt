package com.zb.live.sdk

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.view.ViewCompat
import app.live.container.BackPressAction
import app.live.container.BackPressCallback
import app.live.container.CustomerServiceWebClient
import app.live.container.InsetsPaddingListener
import app.live.container.PayWebViewClient
import logging.AppLog

/** Pads a screen's root by the system bars (left, top, right) on top of its own padding. */
private fun padForSystemBars(root: View, kind: Int) = ViewCompat.setOnApplyWindowInsetsListener(
    root, InsetsPaddingListener(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom, kind),
)

/** The pay H5 screen (pay_openH5, CallUiHandler kind 3), on the URL in extra_pay_url. */
class PayH5Activity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_h5)
        padForSystemBars(findViewById(R.id.pay_root), 0)
        val webView = findViewById<WebView>(R.id.pay_web_view)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = PayWebViewClient(this)
        // Back is the activity's own: it leaves the screen. A page in another scheme goes out at once.
        val url = intent.getStringExtra("extra_pay_url").orEmpty()
        if (handleExternalUrl(this, url)) finish() else webView.loadUrl(url)
    }

    companion object {
        /** Loads http(s) URLs in place; any other scheme goes out as an intent. True when handled. */
        @JvmStatic
        fun handleExternalUrl(activity: PayH5Activity, url: String): Boolean {
            val scheme = Uri.parse(url).scheme?.lowercase()
            if (scheme == "http" || scheme == "https") return false
            try {
                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            } catch (e: ActivityNotFoundException) {
                AppLog.warn("PayH5Activity", "no app for $url", e)
            }
            return true
        }
    }
}

/** The customer-service H5 screen (customer_openH5), on the URL in [EXTRA_URL]. */
class CustomerServiceActivity : ComponentActivity() {
    @JvmField var webView: WebView? = null
    @JvmField var currentUrl: String = ""
    @JvmField var hasError = false
    @JvmField var errorPanel: View? = null
    @JvmField var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer_service)
        padForSystemBars(findViewById(R.id.customer_root), 1)
        progressBar = findViewById(R.id.customer_progress)
        errorPanel = findViewById(R.id.customer_error_panel)
        findViewById<View>(R.id.customer_retry).setOnClickListener { webView?.loadUrl(currentUrl) }
        findViewById<View>(R.id.customer_back).setOnClickListener { BackPressAction(this, 1).invoke() }
        findViewById<View>(R.id.customer_close).setOnClickListener { BackPressAction(this, 2).invoke() }
        val web = findViewById<WebView>(R.id.customer_web_view)
        webView = web
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = CustomerServiceWebClient(this)
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progressBar?.progress = newProgress
            }
        }
        // Back walks the page history first; with none left it closes the screen.
        onBackPressedDispatcher.addCallback(this, BackPressCallback(onBackPressedDispatcher, BackPressAction(this, 0)))
        currentUrl = intent.getStringExtra(EXTRA_URL).orEmpty()
        web.loadUrl(currentUrl)
    }

    companion object {
        const val EXTRA_URL = "extra_customer_url"

        /** Shows the error panel with the message. */
        @JvmStatic
        fun showError(activity: CustomerServiceActivity, message: String) {
            activity.hasError = true
            activity.findViewById<TextView>(R.id.customer_error_message).text = message
            activity.errorPanel?.visibility = View.VISIBLE
        }
    }
}
