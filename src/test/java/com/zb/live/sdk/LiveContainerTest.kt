/*
 * Drives the live container end to end under Robolectric with the ScriptLog shadow installed. Its
 * scripts list gives the JavaScript the container evaluated, and its answer call feeds a result
 * back to a script that waits for one. LiveStart supplies the app, the backend and the list of
 * started activity controllers; initialize runs before each test and stop after it. A typical test
 * opens the SDK from a plain host activity, starts the activity the SDK asked for from the
 * recorded intent and waits for its entry URL. It then plays the page, either by posting bridge
 * messages or by calling the WebViewClient callbacks directly. Embedded tests add
 * LiveSDK.createFragment to a FragmentActivity's content instead.
 */
package com.zb.live.sdk

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.Fragment
import app.bridge.AppContainer
import app.live.container.ContainerPage
import app.live.container.PresentationMode
import app.live.container.TabBarStyle
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveWebView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The container, from LiveSDK's own start against the stub backend; the H5 page's part is played through its WebView. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class LiveContainerTest {
    private val start = LiveStart(validated = false)
    private val app = start.app
    /**
     * The controllers of activities started through start; tests pop the last one and destroy it
     * so the next open is not refused as a second one.
     */
    private val started = start.started

    @Before
    fun initialize() = start.initialize()

    @After
    fun stop() = start.stop()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the activity LiveSDK asked for and waits for its entry page to load. */
    private fun startContainer(): Activity {
        val intent = shadowOf(app).nextStartedActivity
        // The class comes from the intent, so whichever container the SDK chose, light or full, is
        // started; the cast is unchecked.
        return start.start(Class.forName(intent.component!!.className) as Class<Activity>, intent).also { loaded(webOf(it)) }
    }

    /**
     * Waits until the WebView has loaded any URL.
     */
    private fun loaded(web: WebView) = start.until("the entry page") { shadowOf(web).lastLoadedUrl != null }

    /** The scripts evaluated, once they hold every one of [parts] (or after 15 s). */
    private fun scripts(vararg parts: String): String {
        // runCatching swallows the wait's timeout, so the callers' assertions fail showing the
        // scripts actually seen.
        runCatching { start.until("the scripts") { ScriptLog.scripts.joinToString("\n").let { all -> parts.all { it in all } } } }
        return ScriptLog.scripts.joinToString("\n")
    }

    private fun webOf(activity: Activity): LiveWebView = activity.findViewById(R.id.live_web_view)

    @Test
    fun openShowsTheLightContainerLoadsTheEntryAndInjectsSessionAndThemeOnceThePageLoaded() {
        // A plain Activity serves as host; open starts the container from it.
        val host = start.start(Activity::class.java)
        LiveSDK.open(host)
        val activity = startContainer()
        assertTrue(activity is LiveContainerLightActivity)
        val web = webOf(activity)
        val url = shadowOf(web).lastLoadedUrl
        // The entry is the packaged H5 at version 1.0.0.
        assertTrue(url, url.endsWith("/live_h5/1.0.0/index.html"))
        val bridge = shadowOf(web).getJavascriptInterface("NativeBridge")
        assertTrue(bridge is LiveBridge)
        // A second open while this one is active starts nothing.
        LiveSDK.open(host, LiveTheme.DARK)
        assertNull(shadowOf(app).nextStartedActivity)
        // Cleared so the scripts checked below come only from this page finish.
        ScriptLog.scripts.clear()
        shadowOf(web).webViewClient.onPageFinished(web, url)
        val scripts = scripts("data-live-theme", "__LIVE_SESSION__", "packageVersion")
        // No theme was passed to the first open, and the page is told light.
        assertTrue(scripts, scripts.contains("setAttribute('data-live-theme','light')"))
        // Only the session's leading fields are checked: appId, hostUid and loggedIn false.
        assertTrue(scripts, scripts.contains("window.__LIVE_SESSION__={\"appId\":\"app-1\",\"hostUid\":\"host-7\",\"loggedIn\":false"))
        assertTrue(scripts, scripts.contains("\"packageVersion\":\"1.0.0\""))
    }

    @Test
    fun openBottomTabsTellsThePageItsNavigationAndOpenRechargeStartsOnTheRechargeRoute() {
        val host = start.start(Activity::class.java)
        LiveSDK.openBottomTabs(host)
        val tabs = startContainer()
        val web = webOf(tabs)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // After the page finishes, the last script evaluated sets the navigation attribute.
        assertTrue(ScriptLog.scripts.last().contains("setAttribute('data-live-navigation','bottom-tabs')"))
        // The light container is destroyed before the next open.
        started.removeAt(started.lastIndex).pause().stop().destroy()
        LiveSDK.openRecharge(host, LiveTheme.DARK)
        val recharge = startContainer()
        // Recharge starts the full container class, not the light one.
        assertTrue(recharge is LiveContainerActivity && recharge !is LiveContainerLightActivity)
        // Recharge is kept from screen capture.
        assertTrue(recharge.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Recharge loads the entry with the hash route #/recharge?host=1.
        assertTrue(shadowOf(webOf(recharge)).lastLoadedUrl.endsWith("/index.html#/recharge?host=1"))
        started.removeAt(started.lastIndex).pause().stop().destroy()
        // An embedded container at its home page opens recharge itself, as a full-screen secondary.
        val tabHost = start.start(FragmentActivity::class.java)
        val embedded = LiveSDK.createFragment() as LiveContainerFragment
        tabHost.supportFragmentManager.beginTransaction().add(android.R.id.content, embedded).commitNow()
        loaded(embedded.webView)
        // One history entry at the loaded URL puts the embedded page at its home.
        shadowOf(embedded.webView).pushEntryToHistory(shadowOf(embedded.webView).lastLoadedUrl)
        LiveSDK.openRecharge(host, LiveTheme.DARK)
        // Two seconds of main looper time; instead of a new activity, the embedded page's hash is
        // set to the recharge route.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(ScriptLog.scripts.any { "location.hash='#/recharge?host=1'" in it })
    }

    @Test
    fun backCancelsAPendingRoomEntryThenWalksThePageHistoryThenFinishesAtTheRoot() {
        LiveSDK.open(start.start(Activity::class.java))
        val activity = startContainer()
        val web = webOf(activity)
        // The container activity hosts its fragment in android.R.id.content, where the pending
        // room entry is kept.
        val fragment = (activity as FragmentActivity).supportFragmentManager.findFragmentById(android.R.id.content) as LiveContainerFragment
        // The page's live_prepareRoomEntry, through the hook the container registered for the bridge.
        AppContainer.roomEntry!!.onEvent("prepare", "e1") { }
        idle()
        // The pending entry carries the id the page gave, e1.
        assertEquals("e1", fragment.roomEntryPresentation.pending?.id)
        // The first back only cancels the pending room entry.
        assertTrue(LiveSDK.handleBack())
        assertNull(fragment.roomEntryPresentation.pending)
        shadowOf(web).setCanGoBack(true)
        // With history, back still answers true and asks the page through LiveSpa.handleBack; once
        // the page answers "0", the WebView goes back once.
        assertTrue(LiveSDK.handleBack())
        ScriptLog.answer("LiveSpa.handleBack", "\"0\"")
        idle()
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        // Without history, the same answer finishes the container instead.
        assertTrue(LiveSDK.handleBack())
        ScriptLog.answer("LiveSpa.handleBack", "\"0\"")
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aPageThatFailsToLoadShowsTheFailedOverlayAndRetryReloadsIt() {
        LiveSDK.open(start.start(Activity::class.java))
        val activity = startContainer()
        val web = webOf(activity)
        val url = shadowOf(web).lastLoadedUrl
        val client = shadowOf(web).webViewClient
        // A main-frame error after the page started shows the failed overlay.
        client.onPageStarted(web, url, null)
        client.onReceivedError(web, start.mainFrame(url), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_FILE_NOT_FOUND
            override fun getDescription() = "not found"
        })
        val failed = activity.findViewById<View>(R.id.page_guard_failed)
        assertEquals(View.VISIBLE, failed.visibility)
        // The retry loads the entry again; this time the page renders and answers the readiness probe.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        // Probes already run are counted so the wait below looks for a new one from the reload.
        val probes = ScriptLog.scripts.count { "getElementById('app')" in it }
        activity.findViewById<View>(R.id.page_guard_retry).performClick()
        start.until("the reload's readiness probe") { ScriptLog.scripts.count { "getElementById('app')" in it } > probes }
        // The retry hides the failed overlay before the probe is answered.
        assertEquals(View.GONE, failed.visibility)
        // A true answer to the probe takes the failed overlay out of the view tree.
        ScriptLog.answer("getElementById('app')", "true")
        idle()
        assertNull(activity.findViewById(R.id.page_guard_failed))
    }

    @Test
    fun keyboardAndSystemInsetsReachThePage() {
        LiveSDK.open(start.start(Activity::class.java))
        val activity = startContainer()
        ScriptLog.scripts.clear()
        // An IME inset of 900 px at the bottom, marked visible.
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 900))
            .setVisible(WindowInsetsCompat.Type.ime(), true)
            .build()
        // Dispatched to the gesture root; the page later receives keyboard height 900 and visible
        // true.
        ViewCompat.dispatchApplyWindowInsets(activity.findViewById(R.id.live_gesture_root), insets)
        // The page's load also tells it the system insets (this window has no system bars).
        val web = webOf(activity)
        shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        val scripts = scripts("system_keyboard", "system_insets")
        assertTrue(scripts, scripts.contains("{\"event\":\"system_keyboard\",\"data\":{\"height\":900,\"visible\":true}}"))
        assertTrue(scripts, scripts.contains("{\"event\":\"system_insets\",\"data\":{\"top\":0,\"right\":0,\"bottom\":0,\"left\":0}}"))
    }

    @Test
    fun createFragmentGivesOneFragmentToEmbedUntilCloseLetsTheHostRemoveIt() {
        // Nine overloads over theme, start page, tab bar style and presentation mode; each must
        // give a fragment that loads the entry.
        val overloads = listOf<() -> Fragment>(
            { LiveSDK.createFragment() },
            { LiveSDK.createFragment(LiveTheme.DARK) },
            { LiveSDK.createFragment(TabBarStyle.TOP_TABS) },
            { LiveSDK.createFragment(LiveTheme.DARK, TabBarStyle.TOP_TABS) },
            { LiveSDK.createFragment(ContainerPage.RECHARGE) },
            { LiveSDK.createFragment(ContainerPage.RECHARGE, TabBarStyle.TOP_TABS) },
            { LiveSDK.createFragment(LiveTheme.DARK, ContainerPage.RECHARGE) },
            { LiveSDK.createFragment(LiveTheme.DARK, ContainerPage.HOME, TabBarStyle.TOP_TABS) },
            { LiveSDK.createFragment(LiveTheme.DARK, ContainerPage.HOME, TabBarStyle.TOP_TABS, PresentationMode.EMBEDDED) },
        )
        val host = start.start(FragmentActivity::class.java)
        // The host's close callback removes whatever fragment sits in content.
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun onRequestClose() {
                host.supportFragmentManager.run { beginTransaction().remove(findFragmentById(android.R.id.content)!!).commitNow() }
            }
        })
        for (create in overloads) {
            val fragment = create() as LiveContainerFragment
            // While a fragment exists, even one not yet added, a second createFragment throws
            // IllegalStateException.
            assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment() }
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
            loaded(fragment.webView)
            assertTrue(shadowOf(fragment.webView).lastLoadedUrl.contains("/live_h5/1.0.0/index.html"))
            // Another container fails the owner claim; when its view goes, the active one keeps its hooks.
            val second = LiveContainerFragment()
            host.supportFragmentManager.beginTransaction().add(second, "second").commitNow()
            host.supportFragmentManager.beginTransaction().remove(second).commitNow()
            // pageBridge is still set after the second fragment's removal.
            assertNotNull(AppContainer.pageBridge)
            // close, through the callback above, removes the fragment; after idling the container
            // reference is null, so the next overload can create again.
            LiveSDK.close()
            idle()
            assertNull(AppContainer.containerRef)
        }
    }

    @Test
    fun aSecondaryPageMovesTheSurfaceIntoTheSecondaryDialogBehindASnapshotCoverAndLeavingRestoresIt() {
        val events = ArrayList<String>()
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun willEnterSecondary() { events += "willEnter" }
            override fun didEnterSecondary() { events += "didEnter" }
            override fun willExitSecondary() { events += "willExit" }
            override fun didExitSecondary() { events += "didExit" }
        })
        val host = start.start(FragmentActivity::class.java)
        val fragment = LiveSDK.createFragment() as LiveContainerFragment
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        loaded(fragment.webView)
        // The gesture root is the surface that moves; its original parent is kept to check that it
        // returns.
        val surface = fragment.gestureRoot!!
        val parent = surface.parent
        // Entering a secondary page fires willEnter at once and didEnter only after the
        // transition, within 2 s of looper time.
        page(fragment.webView, "live_setScreenCapturePage", "{\"page\":\"profile\"}")
        assertEquals(listOf("willEnter"), events)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(listOf("willEnter", "didEnter"), events)
        // The surface now lives in the secondary dialog's window, and the cover shares its parent.
        assertSame(fragment.secondaryDialog!!.window!!.decorView, surface.rootView)
        assertSame(surface.parent, fragment.secondaryWindowTransition!!.cover.parent)
        // Rendering profile, going back to home and home rendering starts the exit; 3 s of looper
        // time covers it.
        page(fragment.webView, "live_pageRendered", "{\"page\":\"profile\"}")
        page(fragment.webView, "live_setScreenCapturePage", "{\"page\":\"home\"}")
        page(fragment.webView, "live_pageRendered", "{\"page\":\"home\"}")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("willEnter", "didEnter", "willExit", "didExit"), events)
        // The surface is back in its original parent and the dialog is gone.
        assertSame(parent, surface.parent)
        assertNull(fragment.secondaryDialog)
    }

    @Test
    fun theFeedShowsAndHidesAsThePageAsks() {
        LiveSDK.open(start.start(Activity::class.java))
        val activity = startContainer()
        val pager = activity.findViewById<View>(R.id.live_feed_pager)
        // live_setFeedVisible switches the feed pager between VISIBLE and GONE.
        page(webOf(activity), "live_setFeedVisible", "{\"visible\":true}")
        assertEquals(View.VISIBLE, pager.visibility)
        page(webOf(activity), "live_setFeedVisible", "{\"visible\":false}")
        assertEquals(View.GONE, pager.visibility)
    }

    /**
     * Every page message uses callbackId h5_1 and is handed to start.post together with the
     * WebView.
     */
    private fun page(web: WebView, action: String, params: String) =
        start.post(web, "{\"action\":\"$action\",\"params\":$params,\"callbackId\":\"h5_1\"}")
}
