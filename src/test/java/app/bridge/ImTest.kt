package app.bridge

import android.net.ConnectivityManager
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import app.chat.ChatSdk
import app.net.NetworkRef
import app.sync.Sdk
import backend.LiveBackend
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.web.LiveBridge
import io.agora.chat.ChatMessage
import io.agora.chat.ChatServer
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import runtime.ImObserver

/**
 * IM against the backend stand-in and the chat stand-in: the runtime's IM as LiveSDK.initialize sets it
 * up, and a container whose page is a LiveBridge over a plain WebView.
 */
@RunWith(RobolectricTestRunner::class)
class ImTest {
    private val backend = LiveBackend().start()
    private val context = RuntimeEnvironment.getApplication()
    private val scripts = CopyOnWriteArrayList<String>()
    private val webView = object : WebView(context) {
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            scripts.add(script)
        }
    }
    private val bridge = LiveBridge(webView)
    private val container = LiveContainerFragment().also { it.bridge = bridge; it.viewsReady = true }
    private val sdk = Sdk(backend)
    private lateinit var chat: ChatSdk

    @Before
    fun start() {
        chat = AppContainer.imState.chatSdk ?: ChatSdk(context)
        // A fresh chat link for each test, its loss handled before the test begins.
        ChatServer.disconnectAll()
        CountDownLatch(1).also { handled -> chat.loop.post(Runnable { handled.countDown() }) }.await()
        // As LiveSDK.initialize does: the old runtime's jobs ended, a new generation, the session, and the
        // retained chat wrapper stripped.
        AppContainer.runtimeJob.cancel()
        AppContainer.runtimeJob = SupervisorJob()
        AppContainer.scope = CoroutineScope(AppContainer.runtimeJob)
        val generation = AppContainer.generation.incrementAndGet()
        synchronized(AppContainer.imState) {
            AppContainer.imState.generation = generation
            AppContainer.imState.chatSdk = null
        }
        chat.messageListener = null
        chat.connectionListener = null
        chat.tokenListener = null
        chat.messageObservers.reset()
        chat.connectionObservers.reset()
        AppContainer.authStore = sdk.authStore
        AppContainer.apiRepository = sdk.repository
        AppContainer.currentSession = SessionInfo(generation, AppContainer.scope, sdk.repository, sdk.authStore)
        AppContainer.defaultNetwork = NetworkRef(context.getSystemService(ConnectivityManager::class.java).activeNetwork)
        // The container's part: its page and its IM observer.
        AppContainer.containerRef = WeakReference(container)
        val observer = ImObserver(AppContainer.observerSeq.incrementAndGet()) { event, data -> bridge.emitEvent(event, data as Map<String, Any?>) }
        AppContainer.imObserver = observer
        AppContainer.installChatSdk(generation, chat, false)
    }

    @After
    fun stop() = backend.stop()

    private fun await(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20L)
        }
    }

    private fun events(name: String) = scripts.filter { "onNativeEvent(" in it }
        .map { JSONObject(it.substringAfter("onNativeEvent(").removeSuffix(");")) }
        .filter { it.getString("event") == name }.map { it.getJSONObject("data") }

    private fun states() = events("im_state").map { it.getString("state") }

    /** Joins the live room 7's chat room with the account store's credentials. */
    private fun joinRoom() {
        assertFalse(AppContainer.joinIm(AppContainer.openRoom("7"), "", "", "", 0, "room_7") { true })
        await("the room's chat") { AppContainer.chatState().run { connected && currentChannel == "room_7" } && chat.token == sdk.authStore.chatToken }
    }

    /** Another user's message to the chat room. */
    private fun sendToRoom(text: String, room: String = "room_7") =
        ChatServer.send(ChatMessage(room, JSONObject().put("type", "text").put("content", text).toString()).apply { from = "u9" })

    private fun pageGot(text: String, room: String = "room_7") =
        events("im_message").any { it.getString("content") == text && it.getString("roomId") == room && it.getString("from") == "u9" }

    @Test
    fun afterLoginImLogsInWithTheAccountsCredentialsAndJoinsTheRoom() {
        joinRoom()
        assertEquals(sdk.authStore.chatUserId, chat.userId)
        assertEquals(sdk.authStore.chatToken, chat.token)
        val states = states()
        assertTrue(states.toString(), states.indexOf("connecting") in 0 until states.lastIndexOf("connected"))
        assertEquals("connected", states.last())
    }

    @Test
    fun aMessageSentToTheRoomReachesItsListenerAndThePage() {
        backend.openRoom(8L, "host-7")
        val enter = sdk.repository.request("POST", "/room/api/v1/rooms/8/enter").getJSONObject("data")
        assertTrue(AppContainer.joinIm(AppContainer.openRoom("8"), enter.getString("im_app_key"), enter.getString("im_user_id"),
            enter.getString("im_token"), 0, enter.getString("im_group_id")) { true })
        await("the room's chat") { AppContainer.chatState().currentChannel == "room_8" }
        await("the message on the page") { sendToRoom("hello", "room_8"); pageGot("hello", "room_8") }
    }

    @Test
    fun whenTheNetworkReturnsImReconnectsAndRejoinsTheRoom() {
        joinRoom()
        ChatServer.disconnectAll()
        await("the lost link") { states().last() == "reconnecting" }
        sendToRoom("lost")
        DefaultNetworkCallback(AppContainer.generation.get()).onAvailable(AppContainer.defaultNetwork.current!!)
        await("the room's chat again") { AppContainer.chatState().run { connected && currentChannel == "room_7" } }
        await("the message on the page") { sendToRoom("back"); pageGot("back") }
        assertFalse(pageGot("lost"))
    }

    @Test
    fun aRenewedTokenIsAppliedAndTheRoomHearsAgain() {
        joinRoom()
        val ended = chat.token
        ChatServer.expire(chat.userId!!)
        sendToRoom("ended")
        await("the renewed token") { chat.token != ended && chat.token == sdk.authStore.chatToken }
        await("the message on the page") { sendToRoom("renewed"); pageGot("renewed") }
        assertFalse(pageGot("ended"))
        assertNotEquals("reconnecting", states().last())
    }

    @Test
    fun thePrivateChatStreamDeliversChatEventsThenDisconnected() {
        fun chatEvents(type: String) = events("chat_event").filter { it.getString("streamId") == "s1" && it.getString("type") == type }
        bridge.postMessage("""{"action":"chat_subscribe","params":{"streamId":"s1"},"callbackId":"c1"}""")
        await("the open stream") { chatEvents("connected").isNotEmpty() }
        backend.sendChat(sdk.authStore.recoveredUserId.toLong(), "message", JSONObject().put("text", "hi"))
        await("the event") { chatEvents("message").any { JSONObject(it.getString("json")).getString("text") == "hi" } }
        bridge.postMessage("""{"action":"chat_stop","params":{"streamId":"s1"},"callbackId":"c2"}""")
        await("the end of the stream") { chatEvents("disconnected").isNotEmpty() }
    }

    @Test
    fun anInitAfterTheStartAnswersAndAnotherAppKeyIsRefused() {
        joinRoom()
        val codes = CopyOnWriteArrayList<Int>()
        chat.init(sdk.authStore.chatAppKey) { codes.add(it) }
        chat.init("other#app") { codes.add(it) }
        assertEquals(listOf(0, -3), codes)
    }
}
