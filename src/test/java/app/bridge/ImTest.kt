/*
 * Tests the runtime's chat (IM) client under Robolectric. Each test initializes the runtime, opens
 * the container, takes the shared chat client from AppContainer, and then drives the chat server,
 * the network callbacks or the page bridge, polling with start.until instead of sleeping. The link
 * states the client logs as "im_state" events give the order that several tests assert on. Setup
 * order matters: the client is read only after initialize and open, and the server link is dropped
 * and that loss handled on the client's loop before any test acts.
 */
package app.bridge

import android.net.ConnectivityManager
import app.chat.ChatSdk
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveStart
import com.zb.live.sdk.ScriptLog
import com.zb.live.sdk.ScriptLog.Companion.events
import io.agora.chat.ChatServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** IM against the backend stand-in and the chat stand-in: the runtime's IM as LiveSDK.initialize sets it up, the page of the container LiveSDK.open shows. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptLog::class])
class ImTest {
    private val start = LiveStart()
    private val backend = start.backend
    private lateinit var container: LiveContainerFragment
    private lateinit var chat: ChatSdk
    /**
     * A getter, not a stored value, so each read sees the account store as the runtime holds it at
     * that moment, for example after a token renewal.
     */
    private val auth get() = AppContainer.requireAuthStore()

    @Before
    fun open() {
        start.initialize()
        container = start.open()
        chat = AppContainer.imClient()
        // A fresh chat link for each test (a client kept from an earlier runtime loses its own), its loss handled before the test begins.
        ChatServer.disconnectAll()
        // Blocks with no timeout until the posted runnable has run on the client's loop, so a loop
        // that never runs it hangs the setup.
        CountDownLatch(1).also { handled -> chat.loop.post(Runnable { handled.countDown() }) }.await()
    }

    @After
    fun stop() = start.stop()

    /**
     * The "state" field of every logged im_state event, in logged order.
     */
    private fun states() = events("im_state").map { it.getString("state") }

    /** Joins the live room 7's chat room with the account store's credentials. */
    private fun joinRoom() {
        // With blank app key, user id and token, joinIm answers false, yet the wait below still
        // expects the client connected on room_7 with the account store's token.
        assertFalse(AppContainer.joinIm(AppContainer.openRoom("7"), "", "", "", 0, "room_7") { true })
        start.until("the room's chat") { AppContainer.chatState().run { connected && currentChannel == "room_7" } && chat.token == auth.chatToken }
    }

    private fun sendToRoom(text: String, room: String = "room_7") = start.sendToRoom(text, room)

    private fun pageGot(text: String, room: String = "room_7") = start.pageGot(text, room)

    @Test
    fun afterLoginImLogsInWithTheAccountsCredentialsAndJoinsTheRoom() {
        joinRoom()
        assertEquals(auth.chatUserId, chat.userId)
        assertEquals(auth.chatToken, chat.token)
        val states = states()
        // Both indexes must line up: "connecting" must be logged and come before the last
        // "connected"; for [connecting, connected] that is 0 in 0 until 1.
        assertTrue(states.toString(), states.indexOf("connecting") in 0 until states.lastIndexOf("connected"))
        assertEquals("connected", states.last())
    }

    @Test
    fun aMessageSentToTheRoomReachesItsListenerAndThePage() {
        backend.openRoom(8L, "host-7")
        // Entering room 8 through the account client gives the IM credentials and group id under
        // "data".
        val enter = AppContainer.accountClient().request("POST", "/room/api/v1/rooms/8/enter").getJSONObject("data")
        // With real credentials from the enter reply, joinIm answers true.
        assertTrue(AppContainer.joinIm(AppContainer.openRoom("8"), enter.getString("im_app_key"), enter.getString("im_user_id"),
            enter.getString("im_token"), 0, enter.getString("im_group_id")) { true })
        start.until("the room's chat") { AppContainer.chatState().currentChannel == "room_8" }
        // The send sits inside the condition, so every poll sends again until one copy reaches the
        // page.
        start.until("the message on the page") { sendToRoom("hello", "room_8"); pageGot("hello", "room_8") }
    }

    @Test
    fun whenTheNetworkReturnsImReconnectsAndRejoinsTheRoom() {
        joinRoom()
        ChatServer.disconnectAll()
        start.until("the lost link") { states().last() == "reconnecting" }
        // Sent while the link is down; the final assertion shows it is not delivered after the
        // rejoin.
        sendToRoom("lost")
        val manager = start.app.getSystemService(ConnectivityManager::class.java)
        // Calls every network callback registered on the shadowed ConnectivityManager as if the
        // network came back; activeNetwork must be non-null here.
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        start.until("the room's chat again") { AppContainer.chatState().run { connected && currentChannel == "room_7" } }
        start.until("the message on the page") { sendToRoom("back"); pageGot("back") }
        assertFalse(pageGot("lost"))
    }

    @Test
    fun afterTheContainerClosesAndOpensAgainThePageHearsTheRoomAndTheLink() {
        joinRoom()
        start.until("the message on the page") { sendToRoom("first"); pageGot("first") }
        // The container finishes; a host opens it again and the room is joined again.
        start.started.removeAt(start.started.lastIndex).pause().stop().destroy()
        container = start.open()
        joinRoom()
        start.until("the message on the new page") { sendToRoom("again"); pageGot("again") }
        ChatServer.disconnectAll()
        start.until("the lost link") { states().last() == "reconnecting" }
        val manager = start.app.getSystemService(ConnectivityManager::class.java)
        shadowOf(manager).networkCallbacks.forEach { it.onAvailable(manager.activeNetwork!!) }
        start.until("the link again") { states().last() == "connected" }
    }

    @Test
    fun aRenewedTokenIsAppliedAndTheRoomHearsAgain() {
        joinRoom()
        val ended = chat.token
        // Ends the chat token for the joined user; userId is set because joinRoom waited for the
        // connection.
        ChatServer.expire(chat.userId!!)
        sendToRoom("ended")
        // The new token must differ from the ended one and match the one the account store now
        // holds.
        start.until("the renewed token") { chat.token != ended && chat.token == auth.chatToken }
        start.until("the message on the page") { sendToRoom("renewed"); pageGot("renewed") }
        assertFalse(pageGot("ended"))
        // The renewal must not leave the link in the reconnecting state.
        assertNotEquals("reconnecting", states().last())
    }

    @Test
    fun thePrivateChatStreamDeliversChatEventsThenDisconnected() {
        fun chatEvents(type: String) = events("chat_event").filter { it.getString("streamId") == "s1" && it.getString("type") == type }
        // The page's bridge call: action, params and a callbackId, as the page would post it.
        start.post(container.webView, """{"action":"chat_subscribe","params":{"streamId":"s1"},"callbackId":"c1"}""")
        start.until("the open stream") { chatEvents("connected").isNotEmpty() }
        // Sends a chat event for the logged-in account to the private stream.
        backend.sendChat(auth.recoveredUserId.toLong(), "message", JSONObject().put("text", "hi"))
        // The event's "json" field is itself a JSON string, parsed again to read its text.
        start.until("the event") { chatEvents("message").any { JSONObject(it.getString("json")).getString("text") == "hi" } }
        start.post(container.webView, """{"action":"chat_stop","params":{"streamId":"s1"},"callbackId":"c2"}""")
        start.until("the end of the stream") { chatEvents("disconnected").isNotEmpty() }
    }

    @Test
    fun anInitAfterTheStartAnswersAndAnotherAppKeyIsRefused() {
        joinRoom()
        // A thread-safe list, because the init callbacks may arrive on a thread other than the
        // test's.
        val codes = CopyOnWriteArrayList<Int>()
        chat.init(auth.chatAppKey) { codes.add(it) }
        chat.init("other#app") { codes.add(it) }
        // Init with the app key already in use answers 0; a different app key answers -3.
        assertEquals(listOf(0, -3), codes)
    }
}
