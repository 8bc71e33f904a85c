/*
 * Checks two bridge actions and the screens they start under Robolectric. dispatch runs an action
 * through a new BridgeDispatcher and turns its callback into "code message". The tests then start
 * the recorded activity from its intent and inspect its WebView through Robolectric's shadow. The
 * LiveStart built in the field initializer is already initialized when each test runs and is
 * stopped after it. The pay screen is checked for scheme hand-off and back; the customer-service
 * screen for its host check, error panel and walk back through history.
 */
package com.zb.live.sdk

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.TextView
import app.bridge.BridgeDispatcher
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import transfer.VersionInfo

/** pay_openH5 and customer_openH5 through the bridge dispatcher, and the two screens they open. */
@RunWith(RobolectricTestRunner::class)
class H5ScreensTest {
    /**
     * Built with validated = false; JUnit makes a new instance per test, so each test gets its own
     * LiveStart, initialized before the test body runs.
     */
    private val start = LiveStart(validated = false).apply { initialize() }
    private val backend = start.backend
    private val app = start.app

    @After
    fun stop() = start.stop()

    /** Dispatches the action, runs the main looper and answers the reply as "code message". */
    private fun dispatch(action: String, url: String): String {
        var reply = ""
        // The callback's third argument is unused; reply stays empty if the callback has not run
        // by the time the looper is idled.
        BridgeDispatcher().dispatch(action, JSONObject().put("url", url), VersionInfo()) { code, message, _ -> reply = "$code $message" }
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    private fun webViewOf(activity: android.app.Activity, id: Int) = activity.findViewById<WebView>(id)

    @Test
    fun payOpenH5OpensThePayScreenOnTheUrlAndABlankUrlAnswers400() {
        // A url of spaces only answers 400.
        assertEquals("400 url required", dispatch("pay_openH5", "  "))
        // Leading and trailing spaces are trimmed: the screen loads the url without them.
        assertEquals("0 success", dispatch("pay_openH5", " https://pay.example/order/1 "))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PayH5Activity::class.java.name, started.component!!.className)
        val activity = start.start(PayH5Activity::class.java, started)
        assertEquals("https://pay.example/order/1", shadowOf(webViewOf(activity, R.id.pay_web_view)).lastLoadedUrl)
    }

    @Test
    fun thePayScreenHandsAnotherSchemeToTheSystemAndBackLeavesIt() {
        val intent = Intent(app, PayH5Activity::class.java).putExtra("extra_pay_url", "https://pay.example/order/1")
        val activity = start.start(PayH5Activity::class.java, intent)
        val webView = webViewOf(activity, R.id.pay_web_view)
        val client = shadowOf(webView).webViewClient
        // Returning false leaves same-site navigation to the WebView itself.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://pay.example/order/1/confirm"))
        // A non-web scheme is overridden and handed to the system as ACTION_VIEW with that exact
        // URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "wallet://pay?order=1"))
        val handedOut = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, handedOut.action)
        assertEquals(Uri.parse("wallet://pay?order=1"), handedOut.data)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun customerOpenH5OpensOnlyTheSdkHostsLinks() {
        // A link outside the backend's host is refused with code 400 and a message for the page.
        assertEquals("400 客服链接暂时不可用，请稍后重试", dispatch("customer_openH5", "https://elsewhere.example/help"))
        // Links under backend.url are accepted and open the customer-service screen on that exact
        // link.
        val link = backend.url + "/support/chat"
        assertEquals("0 success", dispatch("customer_openH5", link))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CustomerServiceActivity::class.java.name, started.component!!.className)
        val activity = start.start(CustomerServiceActivity::class.java, started)
        assertEquals(link, shadowOf(webViewOf(activity, R.id.customer_web_view)).lastLoadedUrl)
    }

    @Test
    fun theCustomerScreenRefusesOtherHostsShowsFailuresAndWalksBackThroughHistory() {
        val link = backend.url + "/support/chat"
        val intent = Intent(app, CustomerServiceActivity::class.java).putExtra(CustomerServiceActivity.EXTRA_URL, link)
        val activity = start.start(CustomerServiceActivity::class.java, intent)
        val webView = webViewOf(activity, R.id.customer_web_view)
        val client = shadowOf(webView).webViewClient
        // Another host is overridden, so the WebView never loads it, and a toast tells the user.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/help"))
        assertEquals("暂不支持打开此链接", ShadowToast.getTextOfLatestToast())
        // A further path on the same host stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, "$link/2"))

        // An HTTP 502 on the main frame shows the error panel with its message.
        client.onReceivedHttpError(webView, start.mainFrame(link), WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null))
        assertEquals(View.VISIBLE, activity.errorPanel!!.visibility)
        assertEquals("客服页面暂时无法打开，请稍后重试", activity.findViewById<TextView>(R.id.customer_error_message).text.toString())

        // With two history entries, the first back walks back once and keeps the screen; the
        // second finishes it.
        shadowOf(webView).pushEntryToHistory(link)
        shadowOf(webView).pushEntryToHistory("$link/2")
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
