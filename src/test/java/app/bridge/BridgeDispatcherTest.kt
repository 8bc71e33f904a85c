/*
 * Drives the JS bridge end to end: each test posts page-style JSON messages into the open
 * container's WebView and reads the replies back from the scripts the ScriptLog shadow records.
 * The call helper gives each message a fresh callbackId. The reply helper waits for the
 * onNativeResponse script carrying that id and parses its argument. The expect helper then checks
 * the code and message and returns the data. Work that finishes later, such as joins, room entry
 * and chat streams, is awaited with until on backend, engine or coordinator state. The
 * page-visible side effects are checked through the events helper.
 */
package app.bridge

import android.Manifest
import android.content.ClipboardManager
import android.graphics.Bitmap
import app.live.coord.RoomMode
import app.live.feed.FeedContext
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.LiveStart
import com.zb.live.sdk.LiveTabDirection
import com.zb.live.sdk.ScriptLog
import com.zb.live.sdk.ScriptLog.Companion.events
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The JS bridge's actions, posted through an open container's NativeBridge; replies read from what native code evaluates. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class BridgeDispatcherTest {
    /**
     * JUnit builds a new test instance for every test, so each test gets its own LiveStart,
     * backend and app.
     */
    private val start = LiveStart()
    private val backend = start.backend
    private val app = start.app
    private lateinit var fragment: LiveContainerFragment
    /**
     * Source of callback ids: each call takes the next number, so ids never repeat within one
     * test.
     */
    private var seq = 0

    @Before
    fun open() {
        // Rooms 1 to 3 are registered before initialize, with host ids built as "50" plus the id,
        // so room 1 gets "501".
        for (id in 1L..3L) backend.openRoom(id, "50$id")
        start.initialize()
        // The fragment is kept so that post can target its WebView and tests can read its flags.
        fragment = start.open()
    }

    @After
    fun stop() = start.stop()

    private fun idle() = start.idle()

    /**
     * The raw text is posted as given, which lets the system test send deliberately broken JSON.
     */
    private fun post(raw: String) = start.post(fragment.webView, raw)

    /** The page's call; its reply {callbackId, code, message, data}. */
    private fun call(action: String, params: String = "{}"): JSONObject {
        // The first call in a test gets "h5_1", the second "h5_2".
        val id = "h5_${++seq}"
        post("""{"action":"$action","params":$params,"callbackId":"$id"}""")
        return reply(id)
    }

    /** The reply to the call [id], waited for up to 10 s. */
    private fun reply(id: String): JSONObject {
        // Any recorded script whose text contains the callbackId field counts as the reply.
        until("the reply to $id") { ScriptLog.scripts.any { "\"callbackId\":\"$id\"" in it } }
        // The last matching script is used, cut after its last "onNativeResponse(" and stripped of
        // the trailing ");", so "x.onNativeResponse({...});" leaves "{...}".
        return JSONObject(ScriptLog.scripts.last { "\"callbackId\":\"$id\"" in it }.substringAfterLast("onNativeResponse(").removeSuffix(");"))
    }

    /** The reply's data, once its code and message are as expected. */
    private fun expect(code: Int, message: String, action: String, params: String = "{}"): JSONObject {
        val reply = call(action, params)
        // Code and message are compared as one string such as "0 success", and the failure text
        // includes the action and the full reply.
        assertEquals("$action: $reply", "$code $message", "${reply.getInt("code")} ${reply.getString("message")}")
        return reply.getJSONObject("data")
    }

    /**
     * Actions that answer with a message other than "success" pass it explicitly.
     */
    private fun ok(action: String, params: String = "{}", message: String = "success") = expect(0, message, action, params)

    private fun until(what: String, condition: () -> Boolean) = start.until(what, condition)

    @Test
    fun room() {
        ok("auth_getSession")
        // A join without a channel and a token is rejected with 400.
        expect(400, "channel/token required", "live_joinRoom", """{"roomId":"9"}""")
        assertEquals("9", ok("live_joinRoom", """{"roomId":"9","channel":"bridge_9","token":"t9","hostUid":"509"}""").getString("roomId"))
        val rtc = AppContainer.controller()
        // The join completes asynchronously, so the test waits until the engine lists the channel.
        until("the join") { "bridge_9" in rtc.engine!!.channels() }
        ok("live_setVideoMasked", """{"roomId":"9","masked":true}""")
        ok("live_setTicketAudioMuted", """{"room_id":"9","muted":true}""")
        ok("live_muteRemote", """{"mute":true}""")
        assertTrue(ok("live_setAccessBlocked", """{"roomId":"9","blocked":true}""").getBoolean("blocked"))
        // Blocking access to the room makes the engine leave its channel.
        until("the blocked room left") { "bridge_9" !in rtc.engine!!.channels() }
        // In feed mode, preview stop is answered but marked as ignored.
        ok("live_previewStop", message = "ignored_native_feed")
        assertEquals("FEED", ok("live_getContainerState").getString("mode"))
        expect(400, "delta required", "live_switchRoom")
        // Both leaving the room and exiting to the feed reply exit_to_feed.
        ok("live_leaveRoom", message = "exit_to_feed")
        ok("live_exitToFeed", """{"keepPlayback":false}""", "exit_to_feed")
    }

    @Test
    fun feed() {
        val coordinator = AppContainer.liveRoomCoordinator!!
        // An empty rooms list without a startRoomId fails validation.
        expect(400, "startRoomId and rooms required", "live_applyFeedPool", """{"rooms":[]}""")
        val pool = ok("live_applyFeedPool", """{"startRoomId":"2","feedContext":"following","rooms":[{"id":"1"},{"id":"2"}]}""")
        assertEquals("following", pool.getString("feedContext"))
        // The pool is applied later, so the test waits for the following feed with room 2 as
        // current.
        until("the pool") { coordinator.feedController.feedMode == FeedContext.FOLLOWING && coordinator.feedController.getCurrentRoom()?.id == "2" }
        ok("live_restoreRecommendFeed")
        until("the recommend feed back") { coordinator.feedController.feedMode == FeedContext.RECOMMEND }
        ok("live_feed_refresh")
        ok("live_feedAcceptTrace", """{"event":"accept","detail":"d"}""", "ok")
        assertEquals("paid", ok("live_setGlobalLiveAccess", """{"access_mode":"paid","entitled":true}""").getString("accessMode"))
        ok("live_setEntitlementLoading", """{"roomId":"${coordinator.snapshot().roomId}","requestId":"r1","loading":true}""")
        assertTrue(fragment.feedCoversVisible)
        // The end of a different request (r0) leaves the covers shown; only the end of r1 on the
        // next call hides them.
        ok("live_setEntitlementLoading", """{"roomId":"${coordinator.snapshot().roomId}","requestId":"r0","loading":false}""")
        assertTrue(fragment.feedCoversVisible)
        ok("live_setEntitlementLoading", """{"roomId":"${coordinator.snapshot().roomId}","requestId":"r1","loading":false}""")
        assertFalse(fragment.feedCoversVisible)
        assertFalse(ok("live_setFeedVisible", """{"visible":false}""").getBoolean("visible"))
        assertTrue(ok("live_setHorizontalGestureLock", """{"locked":true}""").getBoolean("locked"))
        var tab: LiveTabDirection? = null
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun onHostTabSwitchRequested(direction: LiveTabDirection) { tab = direction }
        })
        // "up" is refused; the test uses "next" as the valid direction.
        expect(400, "invalid host tab direction", "live_requestHostTabSwitch", """{"direction":"up"}""")
        ok("live_requestHostTabSwitch", """{"direction":"next"}""")
        // Idling lets the host callback run before the direction is checked.
        idle()
        assertEquals(LiveTabDirection.NEXT, tab)
    }

    @Test
    fun gifts() {
        // Of the three urls the blank one is not counted, so the count is 2.
        assertEquals(2, ok("gift_preload", """{"urls":["${backend.url}/g1.svga"," ","${backend.url}/g2.svga"],"priority":"event"}""").getInt("count"))
        expect(400, "url required", "gift_play")
        // The reply counts the loops that play.
        assertEquals(520, ok("gift_play", """{"url":"${backend.url}/g1.svga","count":1000}""").getInt("count"))
        ok("gift_stop")
    }

    @Test
    fun system() {
        assertTrue(ok("runtime_getVersion").has("sdkVersion"))
        // Unknown actions get 404 with the action name in the message.
        expect(404, "unknown action: no_such", "no_such")
        // A malformed message is only logged.
        val before = ScriptLog.scripts.size
        // This message is cut off mid-JSON; the unchanged script count afterwards shows that no
        // reply was evaluated.
        post("""{"action":"app_close","callbackId":""")
        idle()
        assertEquals(before, ScriptLog.scripts.size)
        expect(400, "text required", "system_copyText")
        ok("system_copyText", """{"text":"hello","label":"l"}""")
        assertEquals("hello", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        ok("metrics_track", """{"name":"view","props":{"page":"home"}}""")
        ok("metrics_flush")
        ok("app_close")
        assertTrue(fragment.requireActivity().isFinishing)
    }

    @Test
    fun http() {
        // A heartbeat path, even with a query string, gets the managed_by_native message and flag.
        val heartbeat = ok("http_request", """{"path":"/room/api/v1/presence/heartbeat?x=1"}""", "managed_by_native")
        assertTrue(heartbeat.getJSONObject("body").getJSONObject("data").getBoolean("managed_by_native"))
        expect(400, "path required", "http_request", """{"requestId":"r0"}""")
        val balance = ok("http_request", """{"requestId":"r1","method":"GET","path":"/wallet/api/v1/balance"}""")
        assertEquals(200, balance.getInt("httpStatus"))
        // The test backend reports a balance of 0 diamonds.
        assertEquals(0, balance.getJSONObject("body").getJSONObject("data").getInt("diamond"))
        ok("http_cancel", """{"requestId":"r1"}""")
        expect(400, "path required", "media_upload", """{"purpose":"avatar"}""")
        // A small cache file is uploaded; the reply's url starts with /files/ and echoes the
        // purpose.
        val file = File(app.cacheDir, "note.txt").apply { writeText("hi") }
        val upload = ok("media_upload", """{"localPath":"${file.path}","purpose":"file"}""")
        assertTrue(upload.getString("url").startsWith("/files/"))
        assertEquals("file", upload.getString("purpose"))
    }

    @Test
    fun imAndChat() {
        ok("im_replayState")
        // Replaying the state emits at least one im_state event to the page.
        assertTrue(events("im_state").isNotEmpty())
        ok("im_connectExisting")
        // The session's account id is kept so the later live_connectChat can match it.
        val account = ok("auth_getSession").getString("accountSessionId")
        expect(400, "streamId required", "chat_subscribe")
        ok("chat_subscribe", """{"streamId":"s1"}""", "started")
        // The subscription starts asynchronously; its GET on the chat events path in the backend
        // log shows the stream is open.
        until("the chat stream") { backend.log.any { it.startsWith("GET /message/api/v1/chat/events") } }
        // The chat message is addressed to the recovered user id, so the open stream s1 should
        // receive it.
        backend.sendChat(AppContainer.requireAuthStore().recoveredUserId.toLong(), "message", JSONObject().put("text", "hi"))
        until("the chat event") { events("chat_event").any { it.getString("streamId") == "s1" && it.getString("type") == "message" } }
        ok("chat_stop", """{"streamId":"s1"}""", "stopped")
        // Stopping the stream ends with a disconnected chat_event.
        until("the stream's end") { events("chat_event").any { it.getString("type") == "disconnected" } }
        // Account "x" differs from the session's account, so the connect is refused with 1003.
        expect(1003, "account changed", "live_connectChat", """{"accountId":"x"}""")
        // Without a room entered the coordinator has no session to sync or connect.
        expect(1003, "room session missing", "live_syncChatSession", """{"roomId":"1"}""")
        enter("1")
        ok("live_syncChatSession", """{"roomId":"1"}""")
        ok("live_connectChat", """{"accountId":"$account","roomId":"1"}""")
        // Once room 1 is entered, the chat joins channel room_1.
        until("the room's chat joined") { AppContainer.chatState().currentChannel == "room_1" }
    }

    /** Enters the room through live_seamlessEnter, as the page does. */
    private fun enter(roomId: String) {
        ok("live_seamlessEnter", """{"roomId":"$roomId","feedContext":"recommend","rooms":[{"id":"1"},{"id":"2"},{"id":"3"}]}""")
        // Entry finishes asynchronously; the test waits for ROOM mode with the requested room id.
        until("room $roomId entered") { AppContainer.liveRoomCoordinator!!.snapshot().let { it.mode == RoomMode.ROOM && it.roomId == roomId } }
    }

    @Test
    fun auth() {
        expect(400, "body required", "auth_codeLogin")
        // With phone and code the login succeeds, and the session then reports the same userId.
        val session = ok("auth_codeLogin", """{"body":{"phone":"13800000000","code":"1234"}}""")
        assertTrue(session.getBoolean("loggedIn"))
        assertEquals("13800000000", AppContainer.requireAuthStore().loginNickname)
        assertEquals(session.getString("userId"), ok("auth_getSession").getString("userId"))
        // Leaving out the code gives 400 again.
        assertEquals(400, call("auth_codeLogin", """{"body":{"phone":"13800000000"}}""").getInt("code"))
    }

    @Test
    fun entry() {
        // Preparing without an entryId is refused with -1.
        expect(-1, "room_entry_unavailable", "live_prepareRoomEntry")
        assertTrue(ok("live_prepareRoomEntry", """{"entryId":"e1"}""").getBoolean("accepted"))
        ok("live_roomEntryPainted", """{"entryId":"e1"}""")
        // Entering with entryId e9 while e1 is the prepared entry is cancelled.
        expect(-1, "room_entry_cancelled", "live_seamlessEnter", """{"roomId":"2","entryId":"e9"}""")
        ok("live_seamlessEnter", """{"roomId":"2","entryId":"e1","feedContext":"recommend","rooms":[{"id":"1"},{"id":"2"}]}""")
        until("room 2 entered") { AppContainer.liveRoomCoordinator!!.snapshot().let { it.mode == RoomMode.ROOM && it.roomId == "2" } }
        // The delta is echoed; with the pool 1, 2 and current room 2, a delta of -1 moves to room
        // 1.
        assertEquals(-1, ok("live_switchRoom", """{"delta":-1}""", "accepted").getInt("delta"))
        until("the room before") { AppContainer.liveRoomCoordinator!!.feedController.getCurrentRoom()?.id == "1" }
        // In the room a new entry is refused.
        assertFalse(expect(-1, "room_entry_unavailable", "live_prepareRoomEntry", """{"entryId":"e2"}""").getBoolean("accepted"))
        ok("live_cancelRoomEntry", """{"entryId":"e1"}""")
        // Cancelling entry e1 takes the coordinator back to FEED mode.
        until("back in the feed") { AppContainer.liveRoomCoordinator!!.mode == RoomMode.FEED }
    }

    @Test
    fun pages() {
        assertTrue(ok("live_prepareSecondary", """{"page":"profile"}""").getBoolean("accepted"))
        assertTrue(ok("live_setPanelOpen", """{"blocking":true}""").getBoolean("open"))
        // A blocking panel makes the fragment stop the pager.
        assertTrue(fragment.h5PanelBlocksPager)
        ok("live_setScreenCapturePage", """{"page":"recharge","roomVisible":false}""")
        // The screen-capture page is applied only after idling.
        idle()
        assertEquals("recharge", fragment.screenCapturePage)
        ok("live_pageRendered", """{"page":"recharge"}""")
        expect(400, "viewerId required", "live_firstRechargePromptDismissal")
        assertTrue(ok("live_firstRechargePromptDismissal", """{"viewerId":"v1","dismiss":true}""", "ok").getBoolean("dismissed"))
        // A pay_url of only a space counts as missing.
        expect(400, "url required", "pay_openH5", """{"pay_url":" "}""")
        ok("pay_openH5", """{"pay_url":"${backend.url}/pay"}""")
        // Each nextStartedActivity call takes the next started intent, so the checks follow the
        // order of the launches.
        assertEquals("com.zb.live.sdk.PayH5Activity", shadowOf(app).nextStartedActivity.component!!.className)
        ok("customer_openH5", """{"url":"${backend.url}/cs"}""")
        assertEquals("com.zb.live.sdk.CustomerServiceActivity", shadowOf(app).nextStartedActivity.component!!.className)
        ok("live_openUrl", """{"url":"https://example.com/x"}""")
        assertEquals("https://example.com/x", shadowOf(app).nextStartedActivity.dataString)
        ok("call_start", """{"anchorId":"77","kind":"voice"}""", "ok")
        assertEquals("com.zb.live.sdk.onevone.OnevoneCallActivity", shadowOf(app).nextStartedActivity.component!!.className)
        ok("call_cancelStart", message = "ok")
    }

    @Test
    fun pickers() {
        // The permission is granted so that the image picker proceeds instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val image = File(app.cacheDir, "a.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        post("""{"action":"user_pickImage","params":{},"callbackId":"h5_pick"}""")
        idle()
        // The pick completes the pending user_pickImage call, whose reply carries the path as url.
        pick(image.path)
        assertEquals(image.path, reply("h5_pick").getJSONObject("data").getString("url"))
        post("""{"action":"chat_pickMedia","params":{"kind":"video"},"callbackId":"h5_media"}""")
        idle()
        // One pick at a time.
        expect(500, "picker busy", "chat_pickMedia")
        // While the video pick from the earlier post is still pending, a second pick is refused;
        // completing it answers h5_media with the path.
        val video = File(app.cacheDir, "v.mp4").apply { writeText("v") }
        pick(video.path)
        assertEquals(video.path, reply("h5_media").getJSONObject("data").getString("path"))
    }

    /** The picker's result, as the container's launcher hands it on. */
    private fun pick(path: String) = fragment.pendingPickCallback!!.also { fragment.pendingPickCallback = null }(path, null)
}
