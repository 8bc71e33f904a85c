/*
 * Drives the native live feed inside the opened container against a local backend with three open
 * rooms. The page's bridge calls set feed visibility, access and room changes; touch events swipe
 * and tap the pager; assertions read the pager's slots and covers, the RTC controller's joined
 * rooms and the events logged for the page. The pager holds three slots with the current room in
 * slot 1, so coverShown(1) tells whether the current room's cover still hides its video. Setup
 * order matters: rooms are opened on the backend before initialize, and the feed is made visible
 * last.
 */
package app.live.feed

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import app.bridge.AppContainer
import app.live.coord.LiveRoomCoordinator
import app.live.coord.RoomMode
import app.live.room.RoomUtils
import com.zb.live.sdk.LiveStart
import com.zb.live.sdk.R
import com.zb.live.sdk.ScriptLog
import com.zb.live.sdk.ScriptLog.Companion.events
import com.zb.live.sdk.feed.LiveFeedPager
import io.agora.chat.ChatServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import rtc.LiveController

/** The native feed and rooms, as the container LiveSDK.open shows joins them, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class], qualifiers = "w1080dp-h1920dp-mdpi")
class LiveFeedTest {
    private val start = LiveStart()
    private val backend = start.backend
    private lateinit var web: WebView
    private lateinit var pager: LiveFeedPager
    private lateinit var rtc: LiveController
    private lateinit var controller: FeedController
    private lateinit var coordinator: LiveRoomCoordinator

    @Before
    fun open() {
        // Rooms 1, 2 and 3, hosted by "501", "502" and "503", each with a cover URL on the
        // backend.
        for (id in 1L..3L) backend.openRoom(id, "50$id").cover = "${backend.url}/covers/$id"
        // Neighbours are not preloaded during a test.
        start.initialize(start.config(preloadMs = 60_000L))
        val fragment = start.open()
        web = fragment.webView
        pager = fragment.requireView().findViewById(R.id.live_feed_pager)
        rtc = AppContainer.controller()
        // Both are nullable on the fragment; the !! fails setup if the container built no feed.
        controller = fragment.feedController!!
        coordinator = fragment.roomCoordinator!!
        // The page shows the feed.
        page("live_setFeedVisible", """{"visible":true}""")
    }

    @After
    fun stop() = start.stop()

    private fun until(what: String, condition: () -> Boolean) = start.until(what, condition)

    /** The page's call through NativeBridge. */
    private fun page(action: String, params: String) = start.post(web, """{"action":"$action","params":$params,"callbackId":"c"}""")

    /**
     * Reads the slot's second child as its cover; visible means the room's video is hidden.
     */
    private fun coverShown(slot: Int) = ((pager.getChildAt(slot) as ViewGroup).getChildAt(1)).visibility == View.VISIBLE

    /** A drag through the container's window. */
    private fun swipe(fromY: Float, toY: Float) {
        val downTime = SystemClock.uptimeMillis()
        // Four points 16 ms apart at x 540: down at fromY, a move halfway, a move at toY, then up
        // at toY; swipe(1500f, 300f) gives 1500, 900, 300, 300.
        for ((i, y) in listOf(fromY, (fromY + toY) / 2, toY, toY).withIndex()) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 3 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            // Dispatched at the root view, so the touch goes through the container's window as a
            // real drag would.
            pager.rootView.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + i * 16L, action, 540f, y, 0))
        }
    }

    private fun loadAndPlay() {
        page("live_setGlobalLiveAccess", """{"accessMode":"free"}""")
        // Free access lets the centre room play; its first frame hides the cover.
        until("the first room's first frame") { !coverShown(1) }
    }

    @Test
    fun theFeedPoolShowsItsRoomsAndTheCentreRoomPlaysOnceAccessAllowsIt() {
        until("the pool") { pager.items.isNotEmpty() }
        assertTrue("GET /room/api/v1/rooms/feed 200" in backend.log)
        assertEquals(listOf("1", "2", "3"), pager.items.map { it.id })
        // Before any swipe, slot 0 has no room because room 1 is first in the pool.
        assertEquals(listOf(null, "1", "2"), pager.slots.map { it.roomId })
        // A refresh is reported as started, then ended.
        assertEquals(listOf(true, false), events("live_feed_refreshing").map { it.getBoolean("refreshing") })
        // Before the page tells the access mode, every room is paid: the centre room waits, covered.
        assertTrue(coverShown(1))
        assertEquals("1", rtc.currentRoomId)
        assertFalse(rtc.isRoomJoined("1"))
        loadAndPlay()
        assertTrue(rtc.isRoomJoined("1"))
        assertTrue(RoomUtils.isStreamRendering("1"))
        assertTrue(rtc.isViewBound("1", pager.getTexture(1)!!))
        // The neighbour in slot 2 stays covered, as only the centre room plays.
        assertTrue(coverShown(2))
    }

    @Test
    fun aSwipeSettlesOnTheNextRoomLeavingTheOldChannel() {
        loadAndPlay()
        // A 1200-pixel upward drag moves to the next room.
        swipe(1500f, 300f)
        until("the second room's first frame") { RoomUtils.isStreamRendering("2") && !coverShown(1) }
        assertEquals(1, controller.currentIndex)
        assertEquals(listOf("1", "2", "3"), pager.slots.map { it.roomId })
        // Only room 2's channel remains joined; room 1 was left.
        assertEquals(setOf("2"), rtc.roomPool)
        assertFalse(rtc.isRoomJoined("1"))
        assertEquals(listOf(true, false), events("live_feed_pager_drag").map { it.getBoolean("dragging") })
        assertEquals(listOf("1", "2"), events("live_feed_index_changed").map { it.getString("roomId") })
        assertEquals(1, events("live_feed_index_changed").last().getInt("index"))
        assertOffsets(0, 1)
        // A tap is no drag; in the room a short drag tells its offsets too, and stays on the room.
        val before = events("live_feed_pager_offset").size
        enter("2")
        // A 200-pixel drag, too short to change rooms.
        swipe(1500f, 1300f)
        // Lets pending work run, since there is no condition to wait on here.
        start.idle()
        assertEquals(1, controller.currentIndex)
        assertOffsets(1, 1, before)
    }

    /** live_feed_pager_offset after a drag up: moving offsets from the centre room, then the resting one on the room settled. */
    private fun assertOffsets(dragIndex: Int, restIndex: Int, from: Int = 0) {
        // The check needs at least two events: dragging ones with negative offsetY, then one idle
        // event at offset 0.
        val offsets = events("live_feed_pager_offset").drop(from)
        assertEquals("idle", offsets.last().getString("phase"))
        assertEquals(0.0, offsets.last().getDouble("offsetY"), 0.0)
        assertTrue(offsets.size > 1 && offsets.dropLast(1).all { it.getString("phase") == "dragging" && it.getDouble("offsetY") < 0 })
        // The first event names the room the drag started from, the last the room it settled on.
        assertEquals(listOf(dragIndex, restIndex), listOf(offsets.first(), offsets.last()).map { it.getInt("centerIndex") })
        assertTrue(offsets.all { it.getInt("pageHeight") == pager.height })
    }

    @Test
    fun aBlockedRoomStaysCoveredAndUnjoinedAndThePaidModeCoversEveryRoom() {
        loadAndPlay()
        // Room 2 is blocked before the swipe reaches it.
        page("live_setAccessBlocked", """{"roomId":"2","blocked":true}""")
        swipe(1500f, 300f)
        until("the second room settled") { controller.currentIndex == 1 }
        // An empty pool means no channel is joined, not even the blocked centre room's.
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
        // A downward drag back to room 1, which stays covered and unjoined under paid access.
        swipe(300f, 1500f)
        until("the first room settled") { controller.currentIndex == 0 }
        assertTrue(rtc.roomPool.isEmpty())
        assertTrue(coverShown(1))
    }

    private fun tap() {
        val downTime = SystemClock.uptimeMillis()
        // Down and up at the same point 50 ms apart, sent straight to the pager.
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 540f, 900f, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + 50L, MotionEvent.ACTION_UP, 540f, 900f, 0))
    }

    /**
     * The latest live_mode_changed event, or null before any.
     */
    private fun mode() = events("live_mode_changed").lastOrNull()

    /** Taps the centre room and waits for ROOM mode. */
    private fun enter(roomId: String) {
        tap()
        // Both fields come from the latest mode event, so entering must be settled on this room.
        until("ROOM mode in $roomId") { mode()?.getString("mode") == "ROOM" && mode()?.getString("roomId") == roomId }
    }

    @Test
    fun aTapEntersTheRoomUpgradingItsStreamInPlace() {
        loadAndPlay()
        enter("1")
        assertTrue("POST /room/api/v1/rooms/1/enter 200" in backend.log)
        // The feed's stream for the room was upgraded rather than joined again.
        assertTrue(mode()!!.getBoolean("rtcUpgradedInPlace"))
        assertEquals("room_1", mode()!!.getJSONObject("session").getString("channel"))
        assertEquals(RoomMode.ROOM, coordinator.snapshot().mode)
        assertTrue(rtc.inRoom && rtc.ownsRoom("1"))
        assertFalse(coverShown(1))
        // A pool whose start room the server refuses to enter: live_enter_failed.
        page("live_applyFeedPool", """{"startRoomId":"9","rooms":[{"id":"9","cover":"c","rtcChannel":"room_9","rtcToken":"t"}]}""")
        until("live_enter_failed") { events("live_enter_failed").isNotEmpty() }
        // single() also requires exactly one failure event.
        assertEquals("room is not live", events("live_enter_failed").single().getString("message"))
    }

    @Test
    fun leavingTheRoomShowsTheFeedPageAndLeavesTheRoomsChat() {
        loadAndPlay()
        enter("1")
        until("a message in the room's chat") { start.sendToRoom("in", "room_1"); start.pageGot("in", "room_1") }
        // Counts scripts so far, so only scripts run after the exit are searched.
        val before = ScriptLog.scripts.size
        page("live_exitToFeed", "{}")
        until("the feed page") { ScriptLog.scripts.drop(before).any { "LiveSpa.showFeed" in it } }
        assertEquals("FEED", mode()!!.getString("mode"))
        // A plain exit keeps the room playing and uncovered in the feed.
        assertTrue("playback kept", RoomUtils.isStreamRendering("1") && !coverShown(1))
        until("the chat room left") { AppContainer.chatState().currentChannel == null }
        start.sendToRoom("out", "room_1")
        start.idle()
        // After the chat room is left, a new message no longer reaches the page.
        assertFalse(start.pageGot("out", "room_1"))
        enter("1")
        // Entering again joins RTC on the session's channel and only that one.
        assertEquals("RTC joined anew on the session's channel", setOf("room_1"), rtc.engine!!.channels())
        // With keepPlayback false the exit also stops RTC and covers the room.
        page("live_exitToFeed", """{"keepPlayback":false}""")
        until("RTC stopped") { mode()?.getString("mode") == "FEED" && rtc.roomPool.isEmpty() }
        assertTrue(coverShown(1))
    }

    @Test
    fun aClosedRoomIsMarkedClosedAndReportedToThePage() {
        loadAndPlay()
        enter("1")
        // roomClosed marks the room as no longer live and reports it to the page.
        page("live_exitToFeed", """{"keepPlayback":false,"roomClosed":true}""")
        until("the room closed") { events("live_feed_room_closed").isNotEmpty() }
        val closed = events("live_feed_room_closed").single()
        assertEquals("1", closed.getString("roomId"))
        assertEquals(0, closed.getInt("index"))
        assertFalse(closed.getBoolean("isLive"))
        // Both the controller's list and the pager's items drop the room's live flag.
        assertFalse(controller.rooms[0].isLive || pager.items[0].isLive)
        until("RTC stopped") { rtc.roomPool.isEmpty() }
        assertEquals("FEED", mode()!!.getString("mode"))
        assertTrue(coverShown(1))
    }

    @Test
    fun aKickFromTheRoomsChatGoesBackToTheFeedAndOnToTheNextRoom() {
        loadAndPlay()
        enter("1")
        until("the room's chat") { AppContainer.chatState().currentChannel == "room_1" }
        // Removes the client's user from room_1's chat while in the room.
        ChatServer.remove("room_1", AppContainer.imClient().userId!!, 1)
        // The kick returns to FEED mode and the feed moves on to room 2, which must render.
        until("the next room plays") { RoomUtils.isStreamRendering("2") && mode()?.getString("mode") == "FEED" }
        assertEquals("2", events("live_feed_index_changed").last().getString("roomId"))
    }

    @Test
    fun eachSwitchInTheRoomGetsTheNewRoomsFirstFrame() {
        loadAndPlay()
        enter("1")
        // Each pair is a delta and the room expected after it: 1→2, 2→3, 3→2, 2→1, 1→2, 2→3.
        for ((delta, roomId) in listOf(1 to "2", 1 to "3", -1 to "2", -1 to "1", 1 to "2", 1 to "3")) {
            page("live_switchRoom", """{"delta":$delta}""")
            until("room $roomId's first frame") { mode()?.getString("roomId") == roomId && RoomUtils.isStreamRendering(roomId) && !coverShown(1) }
        }
    }
}
