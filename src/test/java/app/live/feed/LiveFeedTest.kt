package app.live.feed

import actions.ForwardingCallback
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import app.bridge.AppContainer
import app.bridge.BridgeCallback
import app.camera.MultiTypeHolder
import app.live.container.ContainerEventHandler
import app.live.container.LiveBridgeActions
import app.live.container.RoomStateQuery
import app.live.coord.LiveRoomCoordinator
import app.live.coord.RoomMode
import app.live.room.RoomUtils
import app.net.DelegatingCallback
import app.sync.Sdk
import backend.LiveBackend
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.feed.LiveFeedPager
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveWebView
import feedcore.FeedRtcCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rtc.LiveController
import rtc.RtcEventAdapter

/** The native feed and rooms, wired as LiveContainerFragment.maybeAttachNativeFeed joins them, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class LiveFeedTest {
    private val backend = LiveBackend().start()
    private val sdk = Sdk(backend)
    private val context = RuntimeEnvironment.getApplication()
    private val scripts = ArrayList<String>()
    private val pager = LiveFeedPager(context)
    private lateinit var bridge: LiveBridge
    private lateinit var rtc: LiveController
    private lateinit var controller: FeedController
    private lateinit var coordinator: LiveRoomCoordinator

    @Before
    fun attach() {
        for (id in 1L..3L) backend.openRoom(id, "50$id").cover = "${backend.url}/covers/$id"
        // The runtime as LiveSDK.initialize fills it; neighbours are not preloaded during a test.
        AppContainer.config = sdk.config.copy(feedPagerIdlePreloadMs = 60_000L)
        AppContainer.apiRepository = sdk.repository
        AppContainer.scope = CoroutineScope(SupervisorJob())
        rtc = LiveController(context).also { AppContainer.liveController = it }
        // The fragment's bridge, over a page that records what native code evaluates.
        val fragment = LiveContainerFragment()
        fragment.webView = LiveWebView(context)
        bridge = LiveBridge(object : WebView(context) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) { scripts += script }
        })
        fragment.bridge = bridge
        pager.layout(0, 0, 1080, 1920)
        // maybeAttachNativeFeed
        val player = RoomUtils()
        controller = FeedController(pager, player)
        fragment.feedController = controller
        coordinator = LiveRoomCoordinator(controller, player)
        fragment.roomCoordinator = coordinator
        AppContainer.liveRoomCoordinator = coordinator
        controller.enterCallback = ForwardingCallback(11, coordinator)
        controller.settleCallback = LiveBridgeActions(fragment, 1)
        controller.coordinatorRef = MultiTypeHolder(3, coordinator)
        coordinator.stateListener = ContainerEventHandler(fragment, 10)
        coordinator.errorCallback = ContainerEventHandler(fragment, 11)
        coordinator.feedListener = BridgeCallback(fragment, 2, controller)
        coordinator.roomListener = LiveBridgeActions(fragment, 0)
        coordinator.visibilityCallback = RoomStateQuery(controller, 0)
        controller.visibilityCallback = ContainerEventHandler(fragment, 0)
        controller.eventHandler = ContainerEventHandler(fragment, 1)
        controller.errorCallback = ContainerEventHandler(fragment, 2)
        controller.loadingCallback = ContainerEventHandler(fragment, 3)
        controller.containerState = ContainerEventHandler(fragment, 4)
        pager.setCenterStreamReady(RoomStateQuery(controller, 1))
        pager.setNeighborVideoReady(RoomStateQuery(controller, 2))
        pager.setTicketVideoMaskState(RoomStateQuery(controller, 3))
        pager.setAppLiveAccessGuardRequired(ForwardingCallback(16, controller))
        pager.setRoomLiveAccessState(RoomStateQuery(controller, 4))
        rtc.onRoomChanged = FeedRtcCallback(controller, 0)
        rtc.events.onFirstFrame = RtcEventAdapter(rtc, FeedRtcCallback(controller, 1), 1)
        rtc.events.onStreamState = RtcEventAdapter(rtc, FeedRtcCallback(controller, 2), 0)
        pager.setListener(DelegatingCallback(18, controller))
        pager.setScrollEnabled(controller.scrollEnabled)
        controller.start()
    }

    @After
    fun stop() {
        AppContainer.scope.cancel()
        AppContainer.scope = CoroutineScope(SupervisorJob())
        AppContainer.liveRoomCoordinator = null
        backend.stop()
    }

    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000L
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5L)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page's call through NativeBridge. */
    private fun page(action: String, params: String) =
        bridge.postMessage("""{"action":"$action","params":$params,"callbackId":"c"}""")

    /** The data of each event native code sent to the page under that name. */
    private fun emitted(event: String): List<JSONObject> = scripts.filter { "onNativeEvent(" in it }
        .map { JSONObject(it.substringAfter("onNativeEvent(").removeSuffix(");")) }
        .filter { it.getString("event") == event }.map { it.getJSONObject("data") }

    private fun coverShown(slot: Int) = ((pager.getChildAt(slot) as ViewGroup).getChildAt(1)).visibility == View.VISIBLE

    private fun swipe(fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        for ((i, y) in listOf(fromY, (fromY + toY) / 2, toY, toY).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 3 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16L, action, 540f, y, 0))
        }
    }

    private fun loadAndPlay() {
        page("live_setGlobalLiveAccess", """{"accessMode":"free"}""")
        until("the first room's first frame") { !coverShown(1) }
    }

    @Test
    fun theFeedPoolShowsItsRoomsAndTheCentreRoomPlaysOnceAccessAllowsIt() {
        until("the pool") { pager.items.isNotEmpty() }
        assertTrue("GET /room/api/v1/rooms/feed 200" in backend.log)
        assertEquals(listOf("1", "2", "3"), pager.items.map { it.id })
        assertEquals(listOf(null, "1", "2"), pager.slots.map { it.roomId })
        assertEquals(listOf(true, false), emitted("live_feed_refreshing").map { it.getBoolean("refreshing") })
        // Before the page tells the access mode, every room is paid: the centre room waits, covered.
        assertTrue(coverShown(1))
        assertEquals("1", rtc.currentRoomId)
        assertFalse(rtc.isRoomJoined("1"))
        loadAndPlay()
        assertTrue(rtc.isRoomJoined("1"))
        assertTrue(RoomUtils.isStreamRendering("1"))
        assertTrue(rtc.isViewBound("1", pager.getTexture(1)!!))
        assertTrue(coverShown(2))
    }

    @Test
    fun aSwipeSettlesOnTheNextRoomLeavingTheOldChannel() {
        loadAndPlay()
        swipe(1500f, 300f)
        until("the second room's first frame") { RoomUtils.isStreamRendering("2") && !coverShown(1) }
        assertEquals(1, controller.currentIndex)
        assertEquals(listOf("1", "2", "3"), pager.slots.map { it.roomId })
        assertEquals(setOf("2"), rtc.roomPool)
        assertFalse(rtc.isRoomJoined("1"))
        assertEquals(listOf(true, false), emitted("live_feed_pager_drag").map { it.getBoolean("dragging") })
        assertEquals(listOf("1", "2"), emitted("live_feed_index_changed").map { it.getString("roomId") })
        assertEquals(1, emitted("live_feed_index_changed").last().getInt("index"))
        // A short drag stays on the room.
        swipe(1500f, 1300f)
        assertEquals(1, controller.currentIndex)
    }

    @Test
    fun aBlockedRoomStaysCoveredAndUnjoinedAndThePaidModeCoversEveryRoom() {
        loadAndPlay()
        page("live_setAccessBlocked", """{"roomId":"2","blocked":true}""")
        swipe(1500f, 300f)
        until("the second room settled") { controller.currentIndex == 1 }
        until("the blocked room's channel stays unjoined") { rtc.roomPool.isEmpty() }
        assertEquals("2", rtc.currentRoomId)
        assertTrue(coverShown(1))
        page("live_setAccessBlocked", """{"roomId":"2","blocked":false}""")
        until("the unblocked room's first frame") { RoomUtils.isStreamRendering("2") }
        // The paid mode without entitlement: the room playing is covered and left, like any other.
        page("live_setGlobalLiveAccess", """{"accessMode":"paid","entitled":false}""")
        until("the paid room left") { !rtc.isRoomJoined("2") }
        assertTrue(coverShown(1))
        assertTrue(coverShown(2))
        swipe(300f, 1500f)
        until("the first room settled") { controller.currentIndex == 0 }
        assertTrue(rtc.roomPool.isEmpty())
        assertTrue(coverShown(1))
    }

    private fun tap() {
        val t = SystemClock.uptimeMillis()
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 540f, 900f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50L, MotionEvent.ACTION_UP, 540f, 900f, 0))
    }

    private fun mode() = emitted("live_mode_changed").lastOrNull()

    /** Taps the centre room and waits for ROOM mode. */
    private fun enter(roomId: String) {
        tap()
        until("ROOM mode in $roomId") { mode()?.getString("mode") == "ROOM" && mode()?.getString("roomId") == roomId }
    }

    @Test
    fun aTapEntersTheRoomUpgradingItsStreamInPlace() {
        loadAndPlay()
        enter("1")
        assertTrue("POST /room/api/v1/rooms/1/enter 200" in backend.log)
        assertTrue(mode()!!.getBoolean("rtcUpgradedInPlace"))
        assertEquals("room_1", mode()!!.getJSONObject("session").getString("channel"))
        assertEquals(RoomMode.ROOM, coordinator.snapshot().mode)
        assertTrue(rtc.inRoom && rtc.ownsRoom("1"))
        assertFalse(coverShown(1))
        // A pool whose start room the server refuses to enter: live_enter_failed.
        page("live_applyFeedPool", """{"startRoomId":"9","rooms":[{"id":"9","cover":"c","rtcChannel":"room_9","rtcToken":"t"}]}""")
        until("live_enter_failed") { emitted("live_enter_failed").isNotEmpty() }
        assertEquals("room is not live", emitted("live_enter_failed").single().getString("message"))
    }

    @Test
    fun leavingTheRoomGoesBackToTheFeed() {
        loadAndPlay()
        enter("1")
        page("live_exitToFeed", "{}")
        until("FEED mode") { mode()?.getString("mode") == "FEED" }
        assertTrue("playback kept", RoomUtils.isStreamRendering("1") && !coverShown(1))
        enter("1")
        page("live_exitToFeed", """{"keepPlayback":false}""")
        until("RTC stopped") { mode()?.getString("mode") == "FEED" && rtc.roomPool.isEmpty() }
        assertTrue(coverShown(1))
        // A kick: back to the feed, on to the next room.
        enter("1")
        assertEquals("RTC joined anew on the session's channel", setOf("room_1"), rtc.engine!!.channels())
        coordinator.onKicked(1)
        until("the next room plays") { RoomUtils.isStreamRendering("2") && mode()?.getString("mode") == "FEED" }
        assertEquals("2", emitted("live_feed_index_changed").last().getString("roomId"))
        // A room closed: marked closed in the feed, RTC stopped.
        enter("2")
        page("live_exitToFeed", """{"keepPlayback":false,"roomClosed":true}""")
        until("the room closed") { !controller.rooms[1].isLive && rtc.roomPool.isEmpty() }
        assertEquals("FEED", mode()!!.getString("mode"))
        assertFalse(pager.items[1].isLive)
        assertTrue(coverShown(1))
    }
}
