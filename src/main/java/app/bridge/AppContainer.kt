package app.bridge

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.fragment.app.Fragment
import app.capability.SystemCapability
import app.chat.ChatSdk
import app.live.container.ContainerEventHandler
import app.live.container.PageRenderer
import app.live.container.RoomEntryCoordinator
import app.live.coord.LiveRoomCoordinator
import app.live.coord.RoomSession
import app.metrics.MetricsTracker
import app.net.ApiClient
import app.net.NetworkRef
import app.netstate.NetworkState
import app.runtime.PackageRuntime
import app.sink.EventTarget
import app.sync.ApiRepository
import app.sync.AuthStore
import app.sync.ChatService
import app.sync.ChatStreamState
import app.sync.CredentialStore
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import datastore.CallLifecycleHandler
import device.id.DeviceIds
import gift.GiftManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withTimeoutOrNull
import logging.AppLog
import org.json.JSONObject
import rtc.LiveController
import runtime.ImObserver

/**
 * The SDK runtime: one object for the names the code uses (AppContainer, AppContext, LiveRuntime,
 * AppController). LiveSDK.initialize fills it; the container fragment registers its hooks here and
 * the bridge reads them.
 */
object AppContainer {
    @JvmField var appContext: Context? = null
    @JvmField var config: LiveConfig? = null
    @JvmField var theme: LiveTheme? = null

    /** Runtime generation: bumped by every initialize; network callbacks and IM state carry it. */
    @JvmField val generation = AtomicLong(0L)
    @JvmField val requestGate = RequestGate()
    @JvmField var runtimeJob: Job = SupervisorJob()
    @JvmField var scope: CoroutineScope = CoroutineScope(runtimeJob)
    @JvmField var chatScope: CoroutineScope = CoroutineScope(SupervisorJob())
    @JvmField var bootstrapJob: Job? = null
    @JvmField var networkCallback: ConnectivityManager.NetworkCallback? = null
    @JvmField var networkState = NetworkState(true)
    @JvmField var defaultNetwork = NetworkRef(null)

    @JvmField var authStore: AuthStore? = null
    @JvmField var httpClient: ApiClient? = null
    @JvmField var apiRepository: ApiRepository? = null
    @JvmField var currentSession: SessionInfo? = null
    @JvmField var packages: PackageRuntime? = null
    @JvmField var liveController: LiveController? = null
    @JvmField var giftManager: GiftManager? = null
    @JvmField var metrics: MetricsTracker? = null
    @JvmField var systemCapability: SystemCapability? = null

    // IM
    @JvmField val imState = ImState()
    @JvmField val registry = ConnectionRegistry()
    @JvmField var imObserver: ImObserver? = null
    @JvmField val observerSeq = AtomicLong(0L)
    @JvmField val roomFlags = RoomFlags()
    @JvmField var chatEnabled = true
    @JvmField val activeRoomKey = AtomicLong(0L)
    @JvmField val pollSequence = AtomicLong(0L)
    @JvmField val chatMutex = Mutex()

    // The container and the hooks it registers
    @JvmField var containerRef: WeakReference<Fragment>? = null
    @JvmField var hostActivityRef: WeakReference<Activity>? = null
    @JvmField var currentActivity: WeakReference<Activity>? = null
    @JvmField val containerRegistry = ContainerRegistry()
    @JvmField var containerVisible = false
    @JvmField var containerCallback: LiveContainerCallback? = null
    @JvmField var liveRoomCoordinator: LiveRoomCoordinator? = null
    @JvmField var pageHook: (() -> Any?)? = null
    @JvmField var backHandler: (() -> Any?)? = null
    @JvmField var embeddedNavigator: ((String) -> Any?)? = null
    @JvmField var panelBridge: ((String, Any?) -> Any?)? = null
    @JvmField var pageBridge: ((String, Boolean) -> Any?)? = null
    @JvmField var panelOpenHandler: ((Boolean) -> Any?)? = null
    @JvmField var hostTabHandler: ((String) -> Any?)? = null
    @JvmField var feedVisibleHandler: ((Boolean) -> Any?)? = null
    @JvmField var gestureLock: ContainerEventHandler? = null
    @JvmField var feedRefresh: FeedRefreshCallback? = null
    @JvmField var roomEntry: RoomEntryCoordinator? = null
    @JvmField var pageRenderer: PageRenderer? = null

    @JvmStatic
    fun config(): LiveConfig = config ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun controller(): LiveController = liveController ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun gifts(): GiftManager = giftManager ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun metrics(): MetricsTracker = metrics ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun systemCapability(): SystemCapability =
        systemCapability ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun requireAuthStore(): AuthStore = authStore ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun requireHttpClient(): ApiClient = httpClient ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun requireApiRepository(): ApiRepository =
        apiRepository ?: throw IllegalStateException("LiveSDK is not initialized")

    @JvmStatic
    fun accountClient(): ApiRepository = requireApiRepository()

    /** The gate's job: once HTTP may go out (now, or when the network validates), [client] takes the default network. */
    @JvmStatic
    fun bindHttpClient(client: ApiClient) {
        synchronized(requestGate) {
            requestGate.job?.cancel()
            requestGate.job = scope.launch {
                awaitHttpNetworkReady()
                if (httpClient === client) applyNetwork(currentNetwork())
            }
        }
    }

    @JvmStatic
    fun requireLogin() {
        check(requireAuthStore().isLoggedIn) { "no account is logged in" }
    }

    /** Suspends until the request gate is open: the runtime is built and the default network validated. */
    @JvmStatic
    suspend fun awaitHttpNetworkReady() {
        while (true) {
            val waiting = synchronized(requestGate) {
                if (requestGate.enabled && networkState.online) return
                requestGate.pending?.takeIf { it.isActive } ?: Job().also { requestGate.pending = it }
            }
            waiting.join()
        }
    }

    /** A claim by the fragment that already holds the slot succeeds. */
    @JvmStatic
    fun attachContainer(fragment: Fragment): Boolean = synchronized(this) {
        val current = containerRef?.get()
        if (current != null && current !== fragment) return false
        containerRef = WeakReference(fragment)
        true
    }

    @JvmStatic
    fun closeContainer() {
        pageHook?.invoke()
    }

    /** Sends a bridge event to the page of the active container. */
    @JvmStatic
    fun emitEvent(event: String, data: Map<String, Any?>) {
        val fragment = containerRef?.get() as? LiveContainerFragment ?: return
        if (fragment.viewsReady) fragment.bridge.emitEvent(event, data)
    }

    // ---- IM ----

    /** Ms one login or chat room join may take. */
    private const val CHAT_TIMEOUT_MS = 10_000L
    private val roomSessions = HashMap<String, RoomSession>()
    private val currentRoom = RoomState(null)
    /** The check the chat room connection was joined with (joinIm's stillCurrent). */
    @Volatile private var roomCheck: () -> Any? = { true }
    private var streamAccount: ApiRepository? = null
    private var streamState: ChatStreamState? = null

    /** Installs the chat wrapper for this runtime generation: its client listeners and the runtime's observers. */
    @JvmStatic
    fun installChatSdk(generation: Long, chatSdk: ChatSdk, created: Boolean) {
        synchronized(imState) {
            if (generation != imState.generation) return
            imState.chatSdk = chatSdk
        }
        synchronized(registry) {
            registry.activeId = generation
            registry.chat = chatSdk
            registry.room.room = null
        }
        listenChat(chatSdk)
        chatSdk.tokenListener = { currentSession?.let { reconnectChat(generation, it, chatSdk, true) } }
        chatSdk.connectionObservers.add { state ->
            synchronized(imState) {
                if (generation == imState.generation) {
                    imState.loggedIn = state == ChatSdk.State.connected
                    if (imState.loggedIn) {
                        imState.loggedInUserId = chatSdk.userId
                        imState.lastLoginAtMs = System.currentTimeMillis()
                    }
                }
            }
        }
        imObserver?.let { attachObserver(generation, chatSdk, it) }
        ChatSdk.logInfo("IM manager installed generation=$generation created=$created")
    }

    @JvmStatic
    fun imClient(): ChatSdk = imState.chatSdk ?: throw IllegalStateException("IM is not initialized")

    /**
     * The observer's page gets im_state at each change while it is the runtime's observer; what the
     * last container's teardown cleared is installed again.
     */
    @JvmStatic
    fun attachObserver(generation: Long, chatSdk: ChatSdk, observer: ImObserver) {
        synchronized(imState) { if (generation != imState.generation) return }
        listenChat(chatSdk)
        chatSdk.setListener { state -> if (imObserver === observer) observer.emitter("im_state", imStateLabel(state)) }
    }

    /** The chat client's listeners and the page's im_message observer, unless they are in place. */
    private fun listenChat(chatSdk: ChatSdk) {
        if (chatSdk.messageListener != null) return
        chatSdk.listen()
        chatSdk.messageObservers.add(EventTarget { event ->
            val message = event.data as JSONObject
            emitEvent("im_message", message.keys().asSequence().associateWith { message.get(it) })
        })
    }

    @JvmStatic
    fun currentImState(): ChatSdk.State = imState.chatSdk?.state() ?: ChatSdk.State.idle

    /** The `im_state` event payload for a state. */
    @JvmStatic
    fun imStateLabel(state: ChatSdk.State): Map<String, Any> = mapOf("state" to state.name)

    @JvmStatic
    fun replayImState() {
        imObserver?.emitter?.invoke("im_state", imStateLabel(currentImState()))
    }

    /**
     * Logs in to IM and keeps the chat room [groupId] joined while [stillCurrent] holds. Without
     * complete credentials it answers false and fetches the account's from the account store first.
     */
    @JvmStatic
    fun joinIm(
        route: RoomSession?,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        groupId: String,
        stillCurrent: () -> Any?,
    ): Boolean {
        val chatSdk = imState.chatSdk ?: return false
        val session = currentSession ?: return false
        val room = chatRoom(userId, appKey.ifBlank { session.chatListener.chatAppKey }, token, groupId)
        if (route != null) synchronized(roomSessions) { currentRoom.roomId = route.roomId }
        roomCheck = stillCurrent
        synchronized(registry) {
            activeRoomKey.incrementAndGet()
            registry.room.room = room
        }
        ChatSdk.logInfo("joinIm room=$groupId expireAt=$expireAt")
        if (userId.isBlank() || CredentialsCheck(room, 0).invoke() != true) {
            reconnectChat(session.generation, session, chatSdk, true)
            return false
        }
        rejoinRoom(room, true)
        return true
    }

    /** [joinIm] under the name RoomJoinTask (live_connectChat) calls. */
    @JvmStatic
    fun connectChat(route: RoomSession?, appKey: String, userId: String, token: String, expireAt: Int, chatroomId: String, stillCurrent: () -> Any?) =
        joinIm(route, appKey, userId, token, expireAt, chatroomId, stillCurrent)

    /** Fetches the account's IM credentials again (chatStreamLoop) unless [force] is false and the chat has its link. */
    @JvmStatic
    fun reconnectChat(generation: Long, session: SessionInfo, chatSdk: ChatSdk, force: Boolean) {
        if (!force && !registry.needsReconnect(generation)) return
        val roomKey = activeRoomKey.get()
        synchronized(imState) {
            if (generation != imState.generation) return
            imState.reconnectJob?.cancel()
            imState.reconnecting = true
            roomFlags.setReconnecting(roomKey, true)
            imState.reconnectJob = session.scope.launch(Dispatchers.IO) {
                chatStreamLoop(roomKey, session, chatSdk)
                synchronized(imState) { imState.reconnecting = false }
            }
        }
    }

    /** Logs the chat in with the credentials [listener] (the AuthStore) took and rejoins the active chat room. */
    @JvmStatic
    fun attachChat(roomKey: Long, listener: Any?, chatSdk: ChatSdk) {
        val store = listener as AuthStore
        val session = currentSession ?: return
        val room = synchronized(registry) {
            if (roomKey != activeRoomKey.get()) return
            val channel = registry.room.room?.channel?.ifBlank { null } ?: store.chatroomId
            chatRoom(store.chatUserId, store.chatAppKey, store.chatToken, channel).also { registry.room.room = it }
        }
        rejoinRoom(room, true)
        synchronized(imState) {
            imState.syncJob?.cancel()
            roomFlags.setPolling(roomKey, true)
            imState.syncJob = session.scope.launch(Dispatchers.IO) { chatPollLoop(true, roomKey, session, chatSdk) }
        }
    }

    /** One wait for the chat to settle: ok null without an answer, false when it gave up; finished once in the room. */
    @JvmStatic
    suspend fun pollChat(chatSession: SessionInfo, chatSdk: ChatSdk, eventId: Long): PollResult {
        val state = syncNetworkState(chatSession, chatSdk, CHAT_TIMEOUT_MS) as ChatSdk.State?
        ChatSdk.logInfo("IM poll $eventId state=$state")
        return PollResult(state?.let { it != ChatSdk.State.terminal }, state == ChatSdk.State.connected && chatSdk.roomId != null)
    }

    @JvmStatic
    fun retryDelayMs(attempt: Int): Long = 500L shl attempt.coerceIn(0, 6)

    @JvmStatic
    fun isRoomActive(room: RoomInfo): Boolean = registry.roomFor(generation.get())?.room === room && roomCheck() == true

    @JvmStatic
    suspend fun reconnectRoom(room: RoomInfo): Boolean = connect(room, imState.chatSdk, CHAT_TIMEOUT_MS) == 0

    @JvmStatic
    fun chatState(): ChatRoomState {
        val chatSdk = imState.chatSdk
        return ChatRoomState(chatSdk?.roomId, chatSdk?.state() == ChatSdk.State.connected)
    }

    /** The private chat stream state of the current account session. */
    @JvmStatic
    fun chatStream(): ChatStreamState = synchronized(imState) {
        val account = accountClient()
        streamState?.takeIf { streamAccount === account && it.epoch == account.accountId }
            ?: ChatStreamState(account.accountId).also { fresh ->
                streamState?.let {
                    it.active = false
                    it.stop(null)
                }
                streamAccount = account
                streamState = fresh
            }
    }

    @JvmStatic
    fun chatService(): ChatService = chatStream().let { ChatService(it.epoch, it, accountClient()) }

    private fun chatRoom(userId: String, appKey: String, token: String, channel: String) =
        RoomInfo(userId, appKey, token, channel, RoomConfig(CredentialStore(userId, appKey, token, channel)))

    private suspend fun result(call: ((Int) -> Unit) -> Unit): Int = suspendCancellableCoroutine { continuation ->
        call { code -> if (continuation.isActive) continuation.resume(code) }
    }

    // ---- rooms ----

    /** The RTC uid (the user id) and app id of the signed-in account; blank before a sign-in. */
    @JvmStatic
    fun agoraConfig(): AgoraConfig = requireAuthStore().let { AgoraConfig(it.recoveredUserId, it.agoraAppId) }

    /** A fresh session for roomId, now the current room. */
    @JvmStatic
    fun resetRoom(roomId: String): RoomSession = synchronized(roomSessions) {
        currentRoom.roomId = roomId
        RoomSession(roomId).also { roomSessions[roomId] = it }
    }

    /** The session of roomId (a fresh one when it has none), now the current room. */
    @JvmStatic
    fun openRoom(roomId: String): RoomSession = synchronized(roomSessions) {
        currentRoom.roomId = roomId
        roomSessions.getOrPut(roomId) { RoomSession(roomId) }
    }

    /** The session is its room's and the current one, and the chat is connected. */
    @JvmStatic
    fun isRoomConnected(session: RoomSession): Boolean =
        synchronized(roomSessions) { roomSessions[session.roomId] === session && currentRoom.roomId == session.roomId } &&
            chatState().connected

    @JvmStatic
    fun sessionFor(roomId: String): RoomSession? = synchronized(roomSessions) { roomSessions[roomId] }

    /**
     * Drops the session of roomId; leaving the current room, or the room the chat room was joined
     * for while that join still holds (a room entered from the feed has no session), leaves its chat room too.
     */
    @JvmStatic
    fun clearRoom(roomId: String) {
        val current = synchronized(roomSessions) {
            roomSessions.remove(roomId)
            (currentRoom.roomId == roomId).also { if (it) currentRoom.roomId = null }
        }
        if (!current && roomCheck() != true) return
        val chatRoom = synchronized(registry) {
            activeRoomKey.incrementAndGet()
            registry.room.room.also { registry.room.room = null }
        }
        if (chatRoom != null) scope.launch { leaveRoom(chatRoom) }
    }

    @JvmStatic
    fun roomState(): RoomState = currentRoom

    /** Keeps the chat room joined (chatKeepAliveLoop) unless [force] is false and it already is. */
    @JvmStatic
    fun rejoinRoom(room: RoomInfo, force: Boolean) {
        val chatSdk = imState.chatSdk ?: return
        if (!force && chatSdk.state() == ChatSdk.State.connected && chatSdk.roomId == room.channel) return
        val slot = registry.job
        val former = synchronized(slot) {
            val former = slot.slot as Job?
            slot.slot = null
            val owner = (slot.scope as CoroutineScope?)?.takeIf { it.isActive }
                ?: CoroutineScope(Dispatchers.IO + SupervisorJob(runtimeJob)).also { slot.scope = it }
            val job = owner.launch { chatKeepAliveLoop(true, room) }
            slot.slot = job
            job.invokeOnCompletion { CallLifecycleHandler(slot, 2, job).invoke(it) }
            former
        }
        former?.cancel()
    }

    /** Feed cover images by URL: prefetched around the settled room, shown by the pager. */
    @JvmField val covers = android.util.LruCache<String, android.graphics.Bitmap>(24)
    private val coverClient by lazy { okhttp3.OkHttpClient() }

    @JvmStatic
    suspend fun prefetchCovers(urls: List<String>, index: Int) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { urls.forEach { cover(it) } }
    }

    /** The cover image at url, fetched once; null when it cannot be had. */
    @JvmStatic
    fun cover(url: String): android.graphics.Bitmap? = covers.get(url) ?: runCatching {
        coverClient.newCall(okhttp3.Request.Builder().url(url).build()).execute().use { response ->
            if (response.isSuccessful) android.graphics.BitmapFactory.decodeStream(response.body?.byteStream()) else null
        }
    }.getOrNull()?.also { covers.put(url, it) }

    // ---- network ----

    /** The default network is "available" or "lost"; a lost one holds HTTP requests until another validates. */
    @JvmStatic
    fun reportNetworkChange(state: String) {
        AppLog.info("SdkRuntime", "default network $state")
        if (state == "lost") synchronized(requestGate) { networkState.online = false }
    }

    /** The network returned while the active session's refresh was pending: its token is renewed now. */
    @JvmStatic
    fun refreshNow() {
        val session = currentSession ?: return
        synchronized(registry) {
            if (!registry.refreshPending || registry.activeId != session.generation) return
            registry.refreshPending = false
            registry.pendingJob?.cancel()
            registry.pendingJob = session.scope.launch(Dispatchers.IO) {
                if (session.client.fetchToken(null) == null) synchronized(registry) { registry.refreshPending = true }
            }
        }
    }

    @JvmStatic
    fun currentNetwork(): Network? = synchronized(defaultNetwork) { defaultNetwork.current }

    /** The validated default network: the HTTP client forgets the failures seen without it and probes its pool again. */
    @JvmStatic
    fun applyNetwork(network: Network?) {
        AppLog.info("SdkRuntime", "HTTP client on network $network")
        httpClient?.probeAgain()
    }

    @JvmField val runtimeSettings = RuntimeSettings()

    @JvmStatic
    fun settings(): RuntimeSettings = runtimeSettings

    /** The persistent device GUID. */
    @JvmStatic
    fun device(): DeviceInfo = DeviceInfo(DeviceIds.getGuid(appContext))

    // Suspend functions whose frames are ConnectContinuation, RoomLeaveContinuation,
    // SendMessageContinuation and NetworkStateContinuation.

    /**
     * Connects the room's chat: the client initialised with its app key, logged in as its user (or
     * its renewed token applied), in its chat room. 0, the failing step's code, or -2 after [timeoutMs].
     */
    suspend fun connect(room: RoomInfo?, chatSdk: ChatSdk?, timeoutMs: Long): Any? {
        if (room == null || chatSdk == null) return -1
        return withTimeoutOrNull(timeoutMs) {
            var code = result { done -> chatSdk.init(room.appId) { done(it) } }
            if (code == 0 && (chatSdk.userId != room.uid || chatSdk.state() != ChatSdk.State.connected)) {
                code = result { chatSdk.login(room.uid, room.token, it) }
            } else if (code == 0 && chatSdk.token != room.token) {
                code = result { chatSdk.renewToken(room.token, it) }
            }
            if (code == 0 && chatSdk.roomId != room.channel) code = result { chatSdk.join(room.channel, timeoutMs, it) }
            code
        } ?: -2
    }

    suspend fun leaveRoom(room: RoomInfo?): Any? {
        if (room != null) imState.chatSdk?.leave(room.channel)
        return Unit
    }

    /** Sends {type, content, extra} to the room's chat, again up to [retries] times; [callback] gets the last code. */
    suspend fun sendMessage(
        room: RoomInfo?,
        type: String?,
        content: String?,
        extra: Any?,
        retries: Int,
        chatSdk: ChatSdk?,
        callback: ((Int) -> Unit)?,
    ): Any? {
        val body = JSONObject().put("type", type).put("content", content).put("extra", extra).toString()
        var code = -1
        for (attempt in 0..retries) {
            if (room == null || chatSdk == null) break
            code = result { chatSdk.send(room.channel, body, it) }
            if (code == 0) break
            delay(retryDelayMs(attempt))
        }
        callback?.invoke(code)
        return code
    }

    /** Waits up to [timeoutMs] for the chat to settle after a network change: its state, or null. */
    @JvmStatic
    suspend fun syncNetworkState(session: SessionInfo?, chatSdk: ChatSdk?, timeoutMs: Long): Any? =
        withTimeoutOrNull(timeoutMs) { chatSdk?.settled() }
}
