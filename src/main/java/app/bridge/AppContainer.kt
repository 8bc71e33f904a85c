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
import app.sync.ApiRepository
import app.sync.AuthStore
import app.sync.ChatService
import app.sync.ChatStreamState
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import device.id.DeviceIds
import gift.GiftManager
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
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

    @JvmStatic
    fun bindHttpClient(client: ApiClient) {
        TODO("issue 10: bind the client to the runtime (request gate, network wait)")
    }

    @JvmStatic
    fun requireLogin() {
        TODO("issue 13: throw unless an account is logged in (AuthStore)")
    }

    @JvmStatic
    suspend fun awaitHttpNetworkReady() {
        TODO("issue 10: suspend until the request gate is open")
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

    // ---- IM (issue 6) ----

    @JvmStatic
    fun installChatSdk(generation: Long, chatSdk: ChatSdk, created: Boolean) {
        TODO("issue 6: install the chat wrapper for this runtime generation")
    }

    @JvmStatic
    fun imClient(): ChatSdk = imState.chatSdk ?: throw IllegalStateException("IM is not initialized")

    @JvmStatic
    fun attachObserver(generation: Long, chatSdk: ChatSdk, observer: ImObserver) {
        TODO("issue 6: attach the IM state observer to the chat wrapper")
    }

    @JvmStatic
    fun currentImState(): ChatSdk.State = imState.chatSdk?.state() ?: ChatSdk.State.idle

    /** The `im_state` event payload for a state. */
    @JvmStatic
    fun imStateLabel(state: ChatSdk.State): Map<String, Any> = mapOf("state" to state.name)

    @JvmStatic
    fun replayImState() {
        TODO("issue 6: emit the current im_state to the page again")
    }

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
        TODO("issue 6: log in to IM and join the room's chat room while stillCurrent() holds")
    }

    @JvmStatic
    fun reconnectChat(generation: Long, session: SessionInfo, chatSdk: ChatSdk, force: Boolean) {
        TODO("issue 6: reconnect IM after the network returns")
    }

    @JvmStatic
    fun attachChat(roomKey: Long, listener: Any?, chatSdk: ChatSdk) {
        TODO("issue 6: attach the chat listener for the active room")
    }

    @JvmStatic
    suspend fun pollChat(chatRoom: SessionInfo, chatSdk: ChatSdk, eventId: Long): PollResult {
        TODO("issue 6: poll the room chat once")
    }

    @JvmStatic
    fun retryDelayMs(attempt: Int): Long {
        TODO("issue 6: back-off delay for the given attempt")
    }

    @JvmStatic
    fun isRoomActive(room: RoomInfo): Boolean {
        TODO("issue 6: whether this room connection is still the active one")
    }

    @JvmStatic
    suspend fun reconnectRoom(room: RoomInfo): Boolean {
        TODO("issue 6: reconnect the room; true once done")
    }

    @JvmStatic
    fun chatState(): ChatRoomState {
        TODO("issue 6: the chat room state (current channel, connected)")
    }

    @JvmStatic
    fun chatStream(): ChatStreamState {
        TODO("issue 5/6: the private chat stream state of the account")
    }

    @JvmStatic
    fun chatService(): ChatService {
        TODO("issue 5/6: the account's chat service")
    }

    // ---- rooms ----

    @JvmStatic
    fun agoraConfig(): AgoraConfig {
        TODO("issue 12: the RTC uid and app id of the logged-in account")
    }

    @JvmStatic
    fun resetRoom(roomId: String): RoomSession {
        TODO("issue 6: start a fresh room session for roomId")
    }

    @JvmStatic
    fun openRoom(roomId: String): RoomSession {
        TODO("issue 6: open (or reuse) the room session for roomId")
    }

    @JvmStatic
    fun isRoomConnected(session: RoomSession): Boolean {
        TODO("issue 6: whether the room session is connected")
    }

    @JvmStatic
    fun sessionFor(roomId: String): RoomSession? {
        TODO("issue 6: the room session of roomId, if any")
    }

    @JvmStatic
    fun clearRoom(roomId: String) {
        TODO("issue 6: drop the room session of roomId")
    }

    @JvmStatic
    fun roomState(): RoomState {
        TODO("issue 6: the current room")
    }

    @JvmStatic
    fun setRoomId(roomId: String) {
        TODO("issue 6: record the room being left")
    }

    @JvmStatic
    fun rejoinRoom(room: RoomInfo, force: Boolean) {
        TODO("issue 6: rejoin the room after the network returns")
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

    // ---- network (issue 10) ----

    @JvmStatic
    fun reportNetworkChange(state: String) {
        TODO("issue 10: report a default network change")
    }

    @JvmStatic
    fun refreshNow() {
        TODO("issue 10: refresh the session now")
    }

    @JvmStatic
    fun currentNetwork(): Network? = synchronized(defaultNetwork) { defaultNetwork.current }

    @JvmStatic
    fun applyNetwork(network: Network?) {
        TODO("issue 10: apply the validated network to the HTTP client")
    }

    @JvmField val runtimeSettings = RuntimeSettings()

    @JvmStatic
    fun settings(): RuntimeSettings = runtimeSettings

    /** The persistent device GUID. */
    @JvmStatic
    fun device(): DeviceInfo = DeviceInfo(DeviceIds.getGuid(appContext))

    // Suspend functions whose frames are ConnectContinuation, RoomLeaveContinuation,
    // SendMessageContinuation and NetworkStateContinuation.

    suspend fun connect(room: RoomInfo?, chatSdk: ChatSdk?, timeoutMs: Long): Any? {
        TODO("issue 6: connect the room's chat")
    }

    suspend fun leaveRoom(room: RoomInfo?): Any? {
        TODO("issue 6: leave the room's chat")
    }

    suspend fun sendMessage(
        room: RoomInfo?,
        type: String?,
        content: String?,
        extra: Any?,
        retries: Int,
        chatSdk: ChatSdk?,
        callback: Any?,
    ): Any? {
        TODO("issue 6: send a chat message to the room")
    }

    @JvmStatic
    suspend fun syncNetworkState(session: SessionInfo?, chatSdk: ChatSdk?, timeoutMs: Long): Any? {
        TODO("issue 6: sync the IM session after a network change")
    }
}
