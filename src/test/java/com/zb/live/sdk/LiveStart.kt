package com.zb.live.sdk

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity
import app.bridge.AppContainer
import backend.LiveBackend
import com.zb.live.web.LiveBridge
import io.agora.chat.ChatMessage
import io.agora.chat.ChatServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWebView
import kotlin.concurrent.thread

/** Every script native code evaluates in a WebView, in order (the page's view of the container). */
@Implements(WebView::class)
class ScriptLog : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        if (callback != null) answers[script] = callback
    }

    companion object {
        val scripts = ArrayList<String>()
        val answers = HashMap<String, ValueCallback<String>>()

        /** The page answers the last script that contains [part]. */
        fun answer(part: String, value: String) = answers.getValue(scripts.last { part in it }).onReceiveValue(value)

        /** The data of each event native code sent to a page under [name]. */
        fun events(name: String): List<JSONObject> = scripts.filter { "onNativeEvent(" in it }
            .map { JSONObject(it.substringAfter("onNativeEvent(").removeSuffix(");")) }
            .filter { it.getString("event") == name }.map { it.getJSONObject("data") }
    }
}

/**
 * The program's own start for a test: the backend stand-in, a default network that has [validated], and
 * LiveSDK as a new process has it (it lives as long as the process: not initialized, no container);
 * then [initialize] and the container a host [open]s. [stop] ends the activities started and the backend.
 */
class LiveStart @JvmOverloads constructor(validated: Boolean = true) {
    @JvmField val backend = LiveBackend().start()
    @JvmField val app = RuntimeEnvironment.getApplication()
    @JvmField val started = ArrayList<ActivityController<*>>()

    init {
        if (validated) validate()
        LiveSDK::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        AppContainer.containerRef = null
        AppContainer.hostActivityRef = null
        AppContainer.containerCallback = null
        AppContainer.backHandler = null
        AppContainer.pageHook = null
        ScriptLog.scripts.clear()
    }

    /** The default network has INTERNET and VALIDATED. */
    fun validate() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
    }

    @JvmOverloads
    fun config(hostUid: String = "host-7", debuggable: Boolean = true, preloadMs: Long = 600L) =
        LiveConfig("app-1", hostUid, backend.url, debuggable, feedPagerIdlePreloadMs = preloadMs)

    @JvmOverloads
    fun initialize(config: LiveConfig = config()) = LiveSDK.initialize(app, config, LiveTheme.LIGHT)

    /** LiveSDK.open from a host activity, the container activity it asks for started: its fragment. */
    fun open(): LiveContainerFragment {
        LiveSDK.open(start(Activity::class.java))
        val intent = shadowOf(app).nextStartedActivity
        val activity = start(Class.forName(intent.component!!.className) as Class<FragmentActivity>, intent)
        return activity.supportFragmentManager.findFragmentById(android.R.id.content) as LiveContainerFragment
    }

    /** Starts an activity that [stop] ends. */
    @JvmOverloads
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().also { started += it }.get().also { idle() }

    fun stop() {
        started.asReversed().filter { !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        backend.stop()
    }

    /** The page posts [raw] through the WebView's NativeBridge, on the WebView's thread; the main looper runs what it posted. */
    fun post(web: WebView, raw: String) {
        val bridge = shadowOf(web).getJavascriptInterface("NativeBridge") as LiveBridge
        thread { bridge.postMessage(raw) }.join()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Another user's (u9's) text message to the chat room. */
    fun sendToRoom(text: String, room: String) =
        ChatServer.send(ChatMessage(room, JSONObject().put("type", "text").put("content", text).toString()).apply { from = "u9" })

    /** The page got u9's text message in the chat room as im_message. */
    fun pageGot(text: String, room: String) =
        ScriptLog.events("im_message").any { it.getString("content") == text && it.getString("roomId") == room && it.getString("from") == "u9" }

    /** Runs the main looper until [condition] holds, for up to 15 s. */
    fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(5L)
        }
    }

    /** A GET of the main frame at [url], as a WebViewClient is handed it. */
    fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Runs the main looper and what other threads hand it for a while. */
    @JvmOverloads
    fun idle(rounds: Int = 10) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10L)
    }
}
