/*
 * Keeps the feed's room list in step with a pager, tracks the room the feed has settled on, and
 * drives preview playback, cover prefetch and page loading around that room. start and
 * applyRoomPool fill the list through replaceRooms, then settleAt binds a stream session for one
 * index, decides whether covers stay visible and triggers neighbour preloads and maybeLoadMore,
 * which appends later pages through appendRooms. Background loads run on AppContainer.scope and
 * apply their results on the main dispatcher only if the seq generation and feedMode still match,
 * so cancelPendingLoads invalidates them by bumping seq. Delayed preloads and cover fetches use
 * their own counters, prefetchGeneration and coverFetchToken, in the same way. Entering a
 * non-recommend pool saves the recommend list, which restoreRecommendNav later puts back.
 */
package app.live.feed

import android.os.Looper
import android.os.SystemClock
import android.view.View
import app.bridge.AppContainer
import app.camera.MultiTypeHolder
import app.live.callback.FeedRefreshCallback
import app.live.callback.FlagCallback
import app.live.callback.RoomSettledCallback
import app.live.container.ContainerEventHandler
import app.live.coord.RoomMode
import app.live.coord.LiveRoomCoordinator
import app.live.room.RoomUtils
import logging.AppLog
import com.zb.live.sdk.feed.LiveFeedPager
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 直播 Feed 控制器：维护房间列表、页面停靠、预览流与分页加载。
 */
class FeedController(
    @JvmField val pager: LiveFeedPager,
    @JvmField val roomUtils: RoomUtils
) {
    /**
     * Index into rooms of the settled room, or -1 when none; callers set it to -1 before a forced
     * settleAt so the target counts as a changed index.
     */
    @JvmField var currentIndex = -1
    /**
     * Last pool page applied; start sets 1, and maybeLoadMore and resolveRoom request pageIndex +
     * 1.
     */
    var pageIndex = 0
    val rooms = mutableListOf<RoomInfo>()
    /**
     * Its value is cast to RoomUtils in settleAt for ensureSettle, isPrepared and previewRoomId.
     */
    private val settler = MultiTypeHolder(10, roomUtils)
    /**
     * setAccessMode stores only "paid" or "free" here; isPaidAccess reads it together with
     * accessModeSet and previewMode.
     */
    var accessMode: String = "paid"
    var previewMode: Boolean = false
    var accessModeSet = false

    /**
     * Load generation: each load captures it and discards its result once cancelPendingLoads has
     * incremented it.
     */
    private val seq = AtomicInteger(0)
    /**
     * First-frame wait started by settleAt or ensurePreview; each new settle cancels and replaces
     * it.
     */
    private var settleJob: Job? = null
    /**
     * The running first-page or next-page pool request; a new request cancels the old one.
     */
    var feedJob: Job? = null
    /**
     * Awaited by resolveRoom before it loads further pages, and cancelled by cancelPendingLoads.
     */
    private var poolJob: Job? = null
    private var coverPrefetchJob: Job? = null

    /**
     * Guards against overlapping next-page requests; set before a request starts and cleared on
     * the main dispatcher when it ends or is cancelled.
     */
    @Volatile
    var loadingMore = false

    /**
     * Session of the settled room; isRoomJoined reads its ready flag and onFirstFrame can turn it
     * ready.
     */
    @Volatile
    private var streamingRoom: StreamSession? = null

    /**
     * Per-room flag set by markRoomJoinPending; a true entry makes settleAt and setAccessMode pass
     * false to setJoinPending for that room.
     */
    @JvmField val roomJoinPending = LinkedHashMap<String, Boolean>()
    /**
     * Entries are dropped when a room closes or a purchased-ticket jump targets it.
     */
    @JvmField val roomCache = LinkedHashMap<String, Any>()

    /**
     * Its value is cast to LiveRoomCoordinator to read the RoomMode; most readers fall back to
     * FEED when it is null, and equality checks against ROOM are then false.
     */
    @JvmField var coordinatorRef: MultiTypeHolder? = null
    var settleCallback: RoomSettledCallback? = null
    var enterCallback: RoomSettledCallback? = null
    var errorCallback: FlagCallback? = null
    var containerResync: ContainerEventHandler? = null
    var exitCallback: FlagCallback? = null
    var visibilityCallback: FlagCallback? = null
    @JvmField var dragEventHandler: ContainerEventHandler? = null
    /** The pager's drag offset and phase ("dragging", or "idle" at rest). */
    @JvmField var onPagerOffset: ((Float, String) -> Any?)? = null
    var feedCallback: FeedRefreshCallback? = null
    var loadingCallback: FlagCallback? = null
    /** A room of the feed closed: the closed room and its index. */
    var roomClosedCallback: RoomSettledCallback? = null

    /**
     * While true, preloadAdjacentRooms returns without preloading.
     */
    private var loadingGen = false

    /**
     * True while the first-page load from start is in flight, so cancelPendingLoads knows it must
     * hide the loading indicator.
     */
    @Volatile
    private var settlePending = false
    private var pendingCoverFetch: Job? = null
    private var pendingPrefetch: Job? = null
    /**
     * Bumped by cancelPendingPrefetch; a delayed preload runs only if the value it captured is
     * unchanged.
     */
    private var prefetchGeneration = 0
    /**
     * Bumped by cancelCoverFetch; a cover fetch that starts after the bump skips its work.
     */
    private var coverFetchToken = 0

    /**
     * Pool the list came from; loads compare it with the context they captured.
     */
    @Volatile
    var feedMode: FeedContext = FeedContext.RECOMMEND
    /**
     * When false, settleAt proceeds only with forceRefresh.
     */
    private var refreshEnabled = true
    /**
     * Cursor for the next pool page; cleared when applyRoomPool enters RECOMMEND.
     */
    var nextCursor = ""
    var hasMore = true
    /**
     * Recommend list and index saved by applyRoomPool; restoreRecommendNav consumes them once and
     * resets them to null and -1.
     */
    var restoreBackup: List<RoomInfo>? = null
    var backupIndex = -1
    @Volatile
    var active = true
    @Volatile
    var scrollEnabled = true
    @JvmField @Volatile
    var dragging = false

    init {
        // A tap on the settled room enters it.
        pager.setOnClickListener { getCurrentRoom()?.let { enterCallback?.invoke(it, currentIndex) } }
    }

    /** Loads the first page of the feed pool and settles on its first room. */
    fun start() {
        active = true
        val context = feedMode
        // Generation and context are captured now so the main-thread block can drop the response
        // if cancelPendingLoads or a mode switch ran meanwhile.
        val token = seq.get()
        settlePending = true
        loadingCallback?.invoke(true)
        feedJob?.cancel()
        feedJob = AppContainer.scope.launch(Dispatchers.IO) {
            // First page with no cursor and an empty exclusion set.
            val response = PoolRequest(context, 1, "", LinkedHashSet()).execute()
            withContext(Dispatchers.Main) {
                if (!isCurrentGeneration(token, context)) return@withContext
                settlePending = false
                loadingCallback?.invoke(false)
                // A null response counts as failure: errorCallback gets true and the list stays as
                // it was.
                if (response == null) {
                    errorCallback?.invoke(true)
                    return@withContext
                }
                pageIndex = 1
                nextCursor = response.cursor
                hasMore = response.hasMore
                replaceRooms(0, response.rooms)
                // Clearing the index makes settleAt take the changed-index path, which also drops
                // the room's join-pending mark under paid access.
                currentIndex = -1
                response.rooms.firstOrNull()?.let { settleAt(0, it, true) }
            }
        }
    }

    /**
     * Stops the first-frame wait so a stale job cannot call showCoverWait for an old room.
     */
    fun cancelPendingSettle() {
        settleJob?.cancel()
        settleJob = null
    }

    fun detachCenter() {
        // Unbinds the controller's render surface by binding null.
        AppContainer.controller().bindSurface(null)
    }

    fun jumpTo(index: Int, context: FeedContext) {
        // A null coordinatorRef yields false here.
        val roomMode = coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode } == RoomMode.ROOM
        val current = currentIndex
        // A ticket jump of more than one page in room mode, to a loaded page, drops the settle job, the stream
        // session and the target's pending mark and cache, then exits the room, so the target
        // starts playback fresh. The distance is computed in Long.
        if (context == FeedContext.PURCHASED_TICKET && roomMode && current >= 0 && index in rooms.indices &&
            abs(index.toLong() - current) > 1L
        ) {
            cancelPendingPrefetch()
            settleJob?.cancel()
            settleJob = null
            streamingRoom = null
            roomJoinPending.remove(rooms[index].id)
            roomCache.remove(rooms[index].id)
            AppLog.sync("LiveFeed", "purchased_jump_fresh_playback from=$currentIndex to=$index room=${rooms[index].id}")
            roomUtils.exit()
        }
        // No settle runs here; setCurrentIndex ignores an index outside rooms, so an invalid jump
        // only shows the pager and keeps covers.
        showPager()
        setCurrentIndex(index)
        setKeepCovers(true)
    }

    fun appendRooms(list: List<RoomInfo>) {
        // Only ids already in rooms are filtered; example: rooms [a, b] and list [b, c] append
        // only c.
        val existing = rooms.asSequence().map { it.id }.toSet()
        val added = list.filter { it.id !in existing }
        // Nothing is logged and feedCallback is not called when every room was already present.
        if (added.isEmpty()) return
        rooms.addAll(added)
        val pager = this.pager
        if (added.isNotEmpty()) {
            pager.items = pager.items + added
            pager.updatePages(2, pager.pageIndex + 1)
            pager.requestLayoutItems()
        }
        val context = feedMode
        // dt is milliseconds since PlaybackClock.acceptStartedAt, or -1 when that start time is
        // not positive.
        val message = "POOL_LOAD_MORE ctx=${context.value} page=$pageIndex added=${added.size} total=${rooms.size} hasMore=$hasMore " +
            "dt=" + (if (PlaybackClock.acceptStartedAt <= 0L) -1L else SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms"
        if (AppLog.debugEnabled) {
            AppLog.debug("FeedAccept", message)
        }
        // The callback receives only the newly added rooms, plus the new total, hasMore and page.
        feedCallback?.invoke(added, rooms.size, hasMore, pageIndex)
        AppLog.sync("LiveFeed", "append ctx=$feedMode count=${added.size} total=${rooms.size} hasMore=$hasMore")
    }

    /**
     * True only if cancelPendingLoads has not run since gen was captured and feedMode still equals
     * the captured context.
     */
    fun isCurrentGeneration(gen: Int, context: FeedContext): Boolean =
        gen == seq.get() && context == feedMode

    fun getRoomIds(): ArrayList<String> {
        // A new list of ids in feed order; settleAt logs a window of it in room mode.
        return rooms.mapTo(ArrayList(rooms.size)) { it.id }
    }

    fun postToPager(action: () -> Unit) {
        // Queues action through the pager's post; enterPagerReady and showPagerAndEnsure use this
        // to wait for one pass of the pager's queue.
        pager.post { action() }
    }

    fun preloadAdjacentRooms(index: Int) {
        // Any earlier delayed preload is cancelled first, so only the latest settle's neighbours
        // are preloaded.
        cancelPendingPrefetch()
        if (loadingGen) return
        val targets = buildList {
            // Only live neighbours are preloaded: the previous with priority 0, the next with
            // priority 2; example: at index 4 with room 3 live and room 5 not, only room 3 is
            // preloaded as "idle_prev".
            rooms.getOrNull(index - 1)?.takeIf { it.isLive }?.let { add(Triple(it, 0, "idle_prev")) }
            rooms.getOrNull(index + 1)?.takeIf { it.isLive }?.let { add(Triple(it, 2, "idle_next")) }
        }
        if (targets.isEmpty()) return
        val gen = prefetchGeneration
        // Throws when AppContainer has no config yet.
        val config = AppContainer.config ?: throw IllegalStateException("LiveSDK is not initialized")
        // A negative configured delay becomes zero.
        val delayMs = config.feedPagerIdlePreloadMs.coerceAtLeast(0L)
        pendingPrefetch = AppContainer.scope.launch {
            delay(delayMs)
            // Skips if a later cancelPendingPrefetch ran or the settled index moved during the
            // delay.
            if (prefetchGeneration != gen || currentIndex != index) return@launch
            for ((room, priority, reason) in targets) {
                roomUtils.preload(room, priority, reason)
            }
        }
    }

    fun setAccessMode(mode: String, preview: Boolean) {
        // Calls off the main looper re-post themselves to the pager and return.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { setAccessMode(mode, preview) }
            return
        }
        val prevPaid = isPaidAccess()
        accessModeSet = true
        // Any mode other than "paid" is stored as "free".
        accessMode = if (mode != "paid") "free" else "paid"
        previewMode = preview
        val paid = isPaidAccess()
        // Switching into paid access clears every join-pending mark.
        if (paid && !prevPaid) {
            roomJoinPending.clear()
        }
        val roomId = getCurrentRoom()?.id
        if (roomId != null) {
            val pending = roomJoinPending[roomId] == true
            // Example: paid access with the current room marked pending passes false to
            // setJoinPending.
            val paidAccess = paid && !pending
            AppContainer.controller().setJoinPending(roomId, paidAccess)
        }
        pager.requestLayoutItems()
    }

    fun setKeepCovers(keepCovers: Boolean) {
        // Off the main looper the call is relaunched on Dispatchers.Main, so the cover state is
        // applied later.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            AppContainer.scope.launch(Dispatchers.Main) { setKeepCovers(keepCovers) }
            return
        }
        pager.setKeepCoversVisible(keepCovers)
        visibilityCallback?.invoke(keepCovers)
    }

    fun markRoomJoinPending(roomId: String, pending: Boolean) {
        // Blank ids are ignored; the relayout lets items reflect the new mark.
        if (roomId.isBlank()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { markRoomJoinPending(roomId, pending) }
            return
        }
        roomJoinPending[roomId] = pending
        pager.requestLayoutItems()
    }

    /**
     * Returns early when refresh is disabled and the call is not forced, or when index is outside
     * rooms. routeMode picks the playback path and can be overridden, while currentMode is the
     * container's actual mode; both default to FEED without a coordinator.
     */
    @JvmOverloads
    fun settleAt(index: Int, room: RoomInfo, forceRefresh: Boolean = false, modeOverride: RoomMode? = null) {
        if (!refreshEnabled && !forceRefresh || index < 0 || index >= rooms.size) return
        disablePullRefresh()
        val routeMode = modeOverride ?: coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode } ?: RoomMode.FEED
        val currentMode = coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode } ?: RoomMode.FEED

        // The same-index path repeats only the light steps (cover fetch, preview outside room mode
        // unless paused, cover state, preloads, load-more) and never rebuilds the stream session
        // or calls settleCallback.
        if (index == currentIndex && !forceRefresh) {
            onPageSettled(index, room, currentMode)
            if (currentMode != RoomMode.ROOM) {
                if (!AppContainer.controller().previewPaused) {
                    ensurePreview(room)
                }
            }
            val ready = roomUtils.isJoined(room.id)
            setKeepCovers(!ready)
            if (ready) {
                PlaybackClock.markStreamReady(room.id, "same_index_ready")
            }
            preloadAdjacentRooms(index)
            maybeLoadMore(index)
            pager.requestLayoutItems()
            return
        }

        val indexChanged = index != currentIndex

        // A fresh settle under paid access drops the room's pending mark, so setJoinPending below
        // receives true.
        if (indexChanged && isPaidAccess()) {
            roomJoinPending.remove(room.id)
        }

        // Delayed preloads and the old first-frame wait are invalidated before the index moves, so
        // they cannot act on the previous room.
        cancelPendingPrefetch()
        settleJob?.cancel()
        settleJob = null
        setCurrentIndex(index)

        onPageSettled(index, room, currentMode)

        // While the feed preview is paused, only the index and covers change; no session is built
        // and no callbacks fire.
        if (routeMode == RoomMode.FEED && AppContainer.controller().previewPaused) {
            currentIndex = index
            setKeepCovers(true)
            AppLog.sync("LiveFeed", "settle skipped preview_paused room=${room.id} index=$index")
            return
        }

        // The view may be null; attach receives it as is, while bindFallback is only used when it
        // is non-null.
        val view = pager.getTexture(1)
        val session: StreamSession

        // A room that is not live gets a session neither promoted nor ready, tied to the
        // controller's current room id.
        if (!room.isLive) {
            val primary = AppContainer.controller().currentRoomId ?: ""
            session = StreamSession(room.id, false, false, primary)
        } else {
            // The result of ensureSettle decides whether the view is attached at once and which
            // reason strings are logged.
            val promoted = (settler.value as RoomUtils).ensureSettle(room)
            if (promoted && view != null) {
                roomUtils.attach(room, view)
            }
            // When the room is not yet joined, a prepared room gets the view attached; otherwise
            // the view is attached when a session is already connecting, else a fallback is bound
            // with "settle_miss".
            if (!roomUtils.isJoined(room.id)) {
                val reason = if (promoted) "settle_promote_pending" else if (routeMode == RoomMode.ROOM) "room_settle" else "settle"
                val player = settler.value as RoomUtils
                val roomId = room.id
                if (room.isLive) {
                    if (player.isPrepared(room)) {
                        roomUtils.attach(room, view)
                        if (!roomUtils.isRoomLive(roomId)) {
                            roomUtils.isJoined(roomId)
                        }
                    } else {
                        // 预览流或主/副会话已在连接时，等待双路结果
                        val dual = roomUtils.isPreview(roomId) ||
                            AppContainer.controller().isRoomJoined(roomId) ||
                            AppContainer.controller().isRoomPending(roomId)
                        PlaybackClock.markStreamWait(roomId, if (dual) "settle_wait_dual" else reason)
                        if (dual) {
                            roomUtils.attach(room, view)
                        } else if (view != null) {
                            roomUtils.bindFallback(room, view, "settle_miss")
                        }
                    }
                }
            }
            // A live room that was not promoted gets the view attached again.
            if (roomUtils.isRoomLive(room.id) && !promoted) {
                roomUtils.attach(room, view)
            }
            val primary = AppContainer.controller().currentRoomId ?: ""
            val streamReady = roomUtils.isRoomLive(room.id) || roomUtils.isJoined(room.id)
            // Used only for the event log: the controller's current room is this one, no stream is
            // ready, and the controller streams or the settler previews this room.
            val joinPending = primary == room.id && !streamReady &&
                (AppContainer.controller().streaming || (settler.value as RoomUtils).previewRoomId == room.id)
            val secondary = AppContainer.controller().secondaryRoomId()
            PlaybackClock.event(
                "stream_settler", null, 0, room.id, primary, secondary ?: "", streamReady, streamReady,
                "promoted=$promoted mode=$routeMode joinPending=$joinPending soft=1", 70
            )
            session = StreamSession(room.id, promoted, streamReady, primary)
        }

        // Join pending is true only under paid access and when the room is not marked pending.
        val pending = isPaidAccess() && roomJoinPending[room.id] != true
        AppContainer.controller().setJoinPending(room.id, pending)

        streamingRoom = session

        // If the stream is not ready but something is connecting for this room, wait on the main
        // dispatcher for its first frame, then recompute covers through showCoverWait.
        if (!session.ready && (session.promoted || roomUtils.isPreview(room.id) || AppContainer.controller().isRoomJoined(room.id))) {
            settleJob?.cancel()
            settleJob = AppContainer.scope.launch(Dispatchers.Main) {
                roomUtils.awaitFirstFrame(room, view)
                showCoverWait(room.id)
            }
        }

        // Covers stay while the room is not joined; example: isJoined false gives
        // setKeepCovers(true) and no ready mark.
        val ready = roomUtils.isJoined(room.id)
        pager.setCoverWaitStyle(CoverWaitStyle.BLANK_LOADING)
        val keepCovers = !ready
        setKeepCovers(keepCovers)

        if (ready) {
            PlaybackClock.markStreamReady(room.id, if (session.promoted) "promote_frame_ready" else "settle_stream_ready")
        }

        val primary = AppContainer.controller().currentRoomId
        val secondary = AppContainer.controller().secondaryRoomId()
        val warms = AppContainer.controller().warmPool.warmRoomIds()
        PlaybackClock.log(
            "FEED_SETTLE index=$index target=${room.id} primary=${primary ?: ""} secondary=${secondary ?: ""} warms=$warms " +
                "streamReady=$ready keepCovers=$keepCovers ${PlaybackClock.elapsed()}"
        )
        reportFeedEvent(
            if (routeMode == RoomMode.ROOM) "room_settle" else "feed_settle", room.id, "",
            "promoted=${session.promoted} streamReady=$ready videoMode=$routeMode containerMode=$currentMode"
        )
        settleCallback?.invoke(room, index)
        // In room mode a native event with the window of room ids is emitted and the container is
        // resynced with the room.
        if (currentMode == RoomMode.ROOM) {
            val primaryRoom = AppContainer.controller().currentRoomId
            PlaybackClock.nativeEvent(
                "native_settle", index, room.id, null, primaryRoom ?: "", 0,
                PlaybackClock.formatWindow(index, getRoomIds()), null, 344
            )
            containerResync?.invoke(room)
        }

        coverPrefetchJob?.cancel()
        coverPrefetchJob = null
        // 预取前后两页的封面
        val covers = buildList {
            rooms.getOrNull(index - 2)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index - 1)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index + 1)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index + 2)?.coverUrl?.let { add(it) }
        }
        // Example: index 0 in a list of three fetches covers of rooms 1 and 2 only; rooms without
        // a coverUrl are skipped.
        if (covers.isNotEmpty()) {
            coverPrefetchJob = AppContainer.scope.launch {
                AppContainer.prefetchCovers(covers, index)
            }
        }

        // These run after the index and session are set, since the delayed preload rechecks
        // currentIndex.
        preloadAdjacentRooms(index)
        maybeLoadMore(index)
        pager.requestLayoutItems()

        AppLog.sync("LiveFeed", "settle index=$index room=${room.id} videoMode=$routeMode containerMode=$currentMode ready=$ready")
    }

    fun selectRoomById(roomId: String) {
        // Unknown ids are ignored; this moves the index without a settle and hides covers.
        val index = rooms.indexOfFirst { it.id == roomId }
        if (index < 0) return
        setCurrentIndex(index)
        setKeepCovers(false)
    }

    /**
     * Replaces the whole list and resets the pager's paging state; currentIndex is left for the
     * caller to set.
     */
    fun replaceRooms(index: Int, newRooms: List<RoomInfo>) {
        rooms.clear()
        rooms.addAll(newRooms)
        // The target is clamped; example: index 7 with three rooms gives page 2, and an empty list
        // gives page 0.
        val target = if (newRooms.isEmpty()) 0 else index.coerceIn(0, newRooms.lastIndex)
        pager.reset()
        pager.items = newRooms
        pager.roomIdA = ""
        pager.roomIdB = ""
        pager.pageIndex = if (newRooms.isEmpty()) 0 else target.coerceIn(0, newRooms.lastIndex)
        pager.offsetA = 0f
        pager.offsetB = 0f
        pager.flagA = false
        pager.countA = 0
        pager.flagB = false
        pager.bindPages()
        pager.requestLayoutItems()
        pager.notifyDataChanged()
        pager.requestLayout()
    }

    fun disablePullRefresh() {
        val mode = coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode } ?: RoomMode.FEED
        // Only turns off pull-to-refresh on the pager.
        pager.setPullRefreshEnabled(false)
    }

    fun showCoverWait(roomId: String) {
        pager.setCoverWaitStyle(CoverWaitStyle.BLANK_LOADING)
        // Covers stay visible until the room is joined.
        setKeepCovers(!roomUtils.isJoined(roomId))
    }

    /**
     * Switches the feed to a new pool, optionally settling on startRoomId right away.
     */
    suspend fun applyRoomPool(
        list: List<RoomInfo>,
        startRoomId: String,
        enterContext: FeedContext,
        preview: Boolean,
        page: Int,
        hasMore: Boolean
    ) {
        // Stops old loads so no response from the previous context lands in the new list.
        cancelPendingLoads()
        cancelCoverFetch()
        // A backup is saved only when leaving a non-empty recommend feed; moving between two other
        // pools keeps the first backup, and an index of -1 is saved as 0.
        if (feedMode == FeedContext.RECOMMEND && rooms.isNotEmpty()) {
            restoreBackup = rooms.toList()
            val current = currentIndex
            backupIndex = if (current < 0) 0 else current
        }
        feedMode = enterContext
        disablePullRefresh()
        pageIndex = page
        // Recommend always reports more; three paged contexts use the caller's flag; any other
        // context cannot page.
        val more = when (enterContext) {
            FeedContext.RECOMMEND -> true
            FeedContext.DISCOVER_FEED, FeedContext.FOLLOW_RECOMMEND, FeedContext.FOLLOWING -> hasMore
            else -> false
        }
        this.hasMore = more
        if (enterContext == FeedContext.RECOMMEND) {
            nextCursor = ""
        }
        cancelPendingPrefetch()
        roomUtils.cleanup()
        val unique = list.distinctBy { it.id }
        // First occurrence of an id wins and an unknown start room means index 0; example: [a, b,
        // a, c] with start c gives [a, b, c] and index 2.
        val index = unique.indexOfFirst { it.id == startRoomId }.let { if (it < 0) 0 else it }
        replaceRooms(index, unique)
        // Without preview, or with an empty list, only the index is aligned; setCurrentIndex does
        // nothing for an empty list.
        if (!preview || unique.isEmpty()) {
            setCurrentIndex(index)
        } else {
            // Non-recommend pools wait one pager pass first; -1 forces a fresh settle, routed with
            // the coordinator's mode for recommend and ROOM otherwise.
            enterPagerReady(enterContext, startRoomId)
            currentIndex = -1
            val room = unique[index]
            val mode = if (enterContext == FeedContext.RECOMMEND) coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode } ?: RoomMode.FEED else RoomMode.ROOM
            settleAt(index, room, forceRefresh = true, modeOverride = mode)
        }
        PlaybackClock.log("FEED_NAV_CONTEXT ctx=${enterContext.value} size=${unique.size} start=$startRoomId ${PlaybackClock.elapsed()}")
        reportFeedEvent(
            "pool_apply", startRoomId, "",
            "preview=$preview size=${unique.size} index=$index list=[${PlaybackClock.formatWindow(index, unique.map { it.id })}]"
        )
        AppLog.sync("LiveFeed", "applyRoomPool context=$enterContext preview=$preview size=${unique.size} start=$startRoomId index=$index")
    }

    /**
     * Adds the controller's primary and secondary ids, the feed context and index, whether the
     * primary room is live and whether the target is joined.
     */
    fun reportFeedEvent(reason: String, targetRoomId: String, sessionRoomId: String, extra: String) {
        val primary = AppContainer.controller().currentRoomId ?: ""
        val context = feedMode.value
        val idx = currentIndex
        val secondary = AppContainer.controller().secondaryRoomId()
        PlaybackClock.feedEvent(
            reason, context, idx, targetRoomId, primary, secondary ?: "", sessionRoomId,
            !primary.isBlank() && roomUtils.isRoomLive(primary), roomUtils.isJoined(targetRoomId), extra
        )
    }

    fun ensurePreview(room: RoomInfo) {
        // A room without hasCover tears down the preview, exits and keeps covers.
        if (!room.hasCover) {
            roomUtils.cleanup()
            roomUtils.exit()
            setKeepCovers(true)
            pager.requestLayoutItems()
            return
        }
        val mode = coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode }
        // Outside room mode a paused preview only keeps covers visible.
        if (mode != RoomMode.ROOM) {
            val preview = AppContainer.controller().previewPaused
            if (preview) {
                setKeepCovers(true)
                return
            }
        }

        val view = pager.getTexture(1)
        // When the controller already plays this room, its surface is rebound on the controller's
        // queue and covers stay until the room is live.
        if (AppContainer.controller().currentRoomId == room.id) {
            val controller = AppContainer.controller()
            controller.post { controller.bindSurface(view) }
            setKeepCovers(!roomUtils.isRoomLive(room.id))
        } else if (room.isLive) {
            if (room.isLive) {
                if (AppContainer.controller().currentRoomId == room.id && AppContainer.controller().streaming) {
                    roomUtils.previewRoomId = room.id
                    if (AppContainer.controller().hasSurface()) {
                        roomUtils.attach(room, view)
                    } else {
                        AppLog.sync("LivePlayer", "ensurePreview rejoin room=${room.id} (surface missing)")
                        roomUtils.rejoin(room, view, false)
                    }
                } else {
                    roomUtils.rejoin(room, view, false)
                }
            }
            // For another live room, covers stay and a first-frame wait starts as in settleAt when
            // a preview or session is connecting.
            setKeepCovers(true)
            if (roomUtils.isPreview(room.id) || AppContainer.controller().isRoomJoined(room.id)) {
                settleJob?.cancel()
                settleJob = AppContainer.scope.launch(Dispatchers.Main) {
                    roomUtils.awaitFirstFrame(room, view)
                    showCoverWait(room.id)
                }
            }
        } else {
            // A room that is not live only keeps covers.
            setKeepCovers(true)
        }

        pager.requestLayoutItems()
    }

    fun cancelPendingPrefetch() {
        // The counter moves before the cancel, so a delayed preload that already passed its delay
        // still sees the mismatch.
        prefetchGeneration++
        pendingPrefetch?.cancel()
        pendingPrefetch = null
    }

    fun cancelCoverFetch() {
        // Same scheme as cancelPendingPrefetch, for the cover fetch.
        coverFetchToken++
        pendingCoverFetch?.cancel()
        pendingCoverFetch = null
    }

    fun onPageSettled(index: Int, room: RoomInfo, mode: RoomMode) {
        // The cover fetch runs on IO only for FEED mode in the recommend feed and rooms with a
        // cover; a newer cancel before it starts makes it skip.
        cancelCoverFetch()
        if (mode == RoomMode.FEED && feedMode == FeedContext.RECOMMEND && room.hasCover) {
            val gen = coverFetchToken
            pendingCoverFetch = AppContainer.scope.launch(Dispatchers.IO) {
                if (gen != coverFetchToken) return@launch
                roomUtils.prefetch(room, index)
            }
        }
    }

    fun currentIndexOrZero(): Int =
        if (currentIndex >= 0) currentIndex else 0

    fun getCurrentRoom(): RoomInfo? =
        if (currentIndex >= 0) rooms.getOrNull(currentIndex) else null

    fun setCurrentIndex(index: Int) {
        // An index outside rooms is ignored; the pager scrolls and logs only when its page
        // differs.
        if (index >= 0 && index < rooms.size) {
            val changed = pager.pageIndex != index
            currentIndex = index
            if (changed) {
                pager.scrollTo(index)
                PlaybackClock.event("pager_align", feedMode.value, index, rooms[index].id, null, null, false, false, "wasDrifted=true", 496)
            }
        }
    }

    fun showPager() {
        // Re-posts itself off the main looper, then makes the pager visible and requests layout
        // and redraw.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { showPager() }
            return
        }
        pager.visibility = View.VISIBLE
        pager.requestLayout()
        pager.invalidate()
    }

    /**
     * Finds roomId in the feed, loading extra pages if needed; returns null if the context
     * changes, paging stops or the room never appears.
     */
    suspend fun resolveRoom(roomId: String, attempts: Int, context: FeedContext): RoomInfo? {
        withContext(Dispatchers.Main) {
            if (feedMode == context) findRoomById(roomId) else null
        }?.let { return it }
        // A running poolJob is awaited so its rooms are included in the second lookup.
        withContext(Dispatchers.Main) { poolJob }?.join()
        withContext(Dispatchers.Main) {
            if (feedMode == context) findRoomById(roomId) else null
        }?.let { return it }
        // At most two extra pages are loaded; example: attempts 5 gives two requests and a
        // negative value gives none.
        val maxAttempts = attempts.coerceIn(0, 2)
        var attempt = 0
        while (attempt < maxAttempts) {
            val request = withContext(Dispatchers.Main) {
                // The check and the set of loadingMore run in one main-thread block, so no other
                // main-thread load starts between them.
                if (!hasMore || loadingMore) {
                    null
                } else {
                    loadingMore = true
                    PoolRequest(feedMode, pageIndex + 1, nextCursor, rooms.asSequence().mapTo(LinkedHashSet()) { it.id })
                }
            } ?: return null
            val response = try {
                withContext(Dispatchers.IO) { request.execute() }
            } catch (e: CancellationException) {
                withContext(NonCancellable + Dispatchers.Main) { loadingMore = false }
                throw e
            }
            val room = withContext(Dispatchers.Main) {
                loadingMore = false
                // The response is dropped when the context changed; a null response ends the
                // search.
                if (response == null || feedMode != context) {
                    null
                } else {
                    pageIndex = request.page
                    nextCursor = response.cursor
                    hasMore = response.hasMore
                    appendRooms(response.rooms)
                    findRoomById(roomId)
                }
            }
            if (room != null) return room
            if (response == null) return null
            // A page that loaded without the room counts as one attempt.
            attempt++
        }
        return null
    }

    fun findRoomById(roomId: String): RoomInfo? = rooms.find { it.id == roomId }

    fun cancelPendingLoads() {
        // Bumping seq makes every in-flight load discard its result.
        seq.incrementAndGet()
        poolJob?.cancel()
        poolJob = null
        feedJob?.cancel()
        feedJob = null
        loadingMore = false
        // The loading indicator is hidden only if start's first-page load was still pending.
        if (settlePending) {
            settlePending = false
            loadingCallback?.invoke(false)
        }
        coverPrefetchJob?.cancel()
        coverPrefetchJob = null
    }

    fun isPaidAccess(): Boolean {
        val paid = accessModeSet
        val mode = accessMode
        val isPreview = previewMode
        // Until setAccessMode runs, access counts as paid; afterwards only mode "paid" without
        // preview is paid; example: setAccessMode("paid", true) gives false.
        return !paid || (mode == "paid" && !isPreview)
    }

    fun isRoomJoined(room: RoomInfo): Boolean {
        // True only when the stream session belongs to this room and is ready.
        val s = streamingRoom ?: return false
        return s.roomId == room.id && s.ready
    }

    /**
     * Returns false for an unknown id; a found room without hasCover returns true unchanged.
     */
    fun markRoomClosed(roomId: String): Boolean {
        val index = rooms.indexOfFirst { it.id == roomId }
        if (index < 0) return false
        val room = rooms[index]
        if (!room.hasCover) return true
        val closed = room.closedCopy()
        rooms[index] = closed
        // The saved recommend backup is patched too, so a restore shows the room closed.
        restoreBackup = restoreBackup?.map { if (it.id == roomId) it.closedCopy() else it }
        roomCache.remove(roomId)

        // Pager items are patched only when the same index holds the same id, since they can
        // differ from rooms.
        if (index >= 0 && index < pager.items.size && pager.items[index].id == closed.id) {
            val items = pager.items.toMutableList()
            items[index] = closed
            pager.items = items
            pager.bindPages()
            pager.requestLayoutItems()
        }

        // Closing the settled room tears down its preview and stream session and keeps covers.
        if (index == currentIndex) {
            cancelPendingPrefetch()
            settleJob?.cancel()
            settleJob = null
            roomUtils.cleanup()
            roomUtils.exit()
            streamingRoom = null
            setKeepCovers(true)
        }

        AppLog.sync("LiveFeed", "markRoomClosed room=$roomId index=$index")
        roomClosedCallback?.invoke(closed, index)
        return true
    }

    fun maybeLoadMore(index: Int) {
        // Only the four paged contexts can load; the next check also excludes RECOMMEND, so only
        // three load here.
        if (feedMode != FeedContext.RECOMMEND &&
            feedMode != FeedContext.DISCOVER_FEED &&
            feedMode != FeedContext.FOLLOW_RECOMMEND &&
            feedMode != FeedContext.FOLLOWING) return
        if (!hasMore || loadingMore) return
        // Loads when index is within the last five rooms; example: 20 rooms triggers at index 15
        // but not 14.
        if (index >= rooms.size - 5 && feedMode != FeedContext.RECOMMEND) {
            loadingMore = true
            val nextPage = pageIndex + 1
            val cursor = nextCursor
            val ctx = feedMode
            val token = seq.get()
            // State is snapshotted before launching so the request uses values from this moment.
            val roomIds = rooms.asSequence().mapTo(LinkedHashSet()) { it.id }
            feedJob?.cancel()
            feedJob = AppContainer.scope.launch(Dispatchers.IO) {
                val response = PoolRequest(ctx, nextPage, cursor, roomIds).execute()
                withContext(Dispatchers.Main) {
                    // A stale result leaves loadingMore alone, since cancelPendingLoads already
                    // cleared it.
                    if (!isCurrentGeneration(token, ctx)) return@withContext
                    loadingMore = false
                    if (response == null) return@withContext
                    pageIndex = nextPage
                    nextCursor = response.cursor
                    hasMore = response.hasMore
                    appendRooms(response.rooms)
                }
            }
        }
    }

    fun scrollToOffset(offset: Int): RoomInfo? {
        // Relative move; example: currentIndex 3 and offset -1 target index 2, and a target
        // outside rooms returns null.
        val target = currentIndex + offset
        if (target < 0 || target >= rooms.size) return null
        val size = pager.items.size
        if (size > 0) {
            val desired = target.coerceIn(0, pager.items.lastIndex)
            // The pager is realigned and its page listener notified before the forced settle.
            if (desired != pager.pageIndex) {
                val pagerView = pager
                pagerView.reset()
                pagerView.scrollTo(desired)
                val room = pagerView.items.getOrNull(pagerView.pageIndex)
                if (room != null) {
                    pagerView.pageListener?.onPageSettled(pagerView.pageIndex, room)
                }
            }
        }
        val room = rooms[target]
        settleAt(target, room, true)
        return room
    }

    fun onTabResumed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { onTabResumed() }
            return
        }
        // Re-posts itself off the main looper; skipped in room mode or with no rooms.
        val mode = coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode }
        if (mode == RoomMode.ROOM) {
            PlaybackClock.skipTabResume("room_mode")
            return
        }
        if (rooms.isEmpty()) {
            PlaybackClock.skipTabResume("empty_rooms")
            return
        }
        // An unset index of -1 resumes at room 0.
        val index = currentIndex.coerceIn(0, rooms.lastIndex)
        val roomId = rooms[index].id
        val message = "FEED_TAB_RESUMED index=$index room=$roomId " +
            "dt=" + (if (PlaybackClock.acceptStartedAt <= 0L) -1L else SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms"
        if (AppLog.debugEnabled) {
            AppLog.debug("FeedAccept", message)
        }
        // The forced settle runs after a pager post and rechecks that the index still exists.
        postToPager { rooms.getOrNull(index)?.let { settleAt(index, it, true) } }
    }

    fun onFirstFrame(rtcRoomId: String) {
        // A frame for a room other than the settled one is only logged; with no settled room the
        // frame is handled.
        val current = getCurrentRoom()?.id
        if (current != null && current != rtcRoomId) {
            val message = "RTC_FIRST_FRAME_SKIP got=$rtcRoomId expected=$current " +
                "dt=" + (if (PlaybackClock.acceptStartedAt <= 0L) -1L else SystemClock.elapsedRealtime() - PlaybackClock.acceptStartedAt) + "ms"
            if (AppLog.debugEnabled) {
                AppLog.debug("FeedAccept", message)
            }
            return
        }

        val session = streamingRoom
        // The session turns ready only for its own room once that room reports live.
        if (session != null && session.roomId == rtcRoomId && !session.ready && roomUtils.isRoomLive(rtcRoomId)) {
            streamingRoom = StreamSession(session.roomId, session.promoted, true, session.extra)
        }

        showCoverWait(rtcRoomId)

        // In room mode the container is resynced, via a pager post, with the room that produced
        // the frame.
        val isRoomMode = coordinatorRef?.let { (it.value as LiveRoomCoordinator).mode } == RoomMode.ROOM
        if (isRoomMode && current == rtcRoomId) {
            val room = findRoomById(rtcRoomId)
            if (room != null) {
                postToPager { containerResync?.invoke(room) }
            }
        }
    }

    suspend fun enterPagerReady(enterContext: FeedContext, startRoomId: String) {
        // Recommend returns at once; other contexts show the pager and resume only after one pager
        // post.
        if (enterContext == FeedContext.RECOMMEND) return
        showPager()
        // 等待 pager 在主线程完成一次布局
        suspendCancellableCoroutine<Unit> { cont -> postToPager { cont.resume(Unit) } }
        PlaybackClock.event(
            "pool_enter_pager_ready", enterContext.value, 0, startRoomId, null, null, false, false,
            "h=${pager.height} w=${pager.width}", 500
        )
    }

    fun restoreRecommendNav(preview: Boolean) {
        // No-op while already in recommend; otherwise old loads stop and paging is re-enabled.
        if (feedMode == FeedContext.RECOMMEND) return
        cancelPendingLoads()
        feedMode = FeedContext.RECOMMEND
        disablePullRefresh()
        hasMore = true

        cancelPendingPrefetch()
        roomUtils.cleanup()

        val backup = restoreBackup
        val bIndex = backupIndex
        // The backup is consumed here, so a second restore finds none.
        restoreBackup = null
        backupIndex = -1

        if (backup != null && backup.isNotEmpty()) {
            replaceRooms(0, backup)
            // The saved index is clamped to the backup; without one the current index is clamped
            // instead.
            val index = if (bIndex >= 0) bIndex.coerceIn(0, backup.lastIndex) else currentIndex.coerceIn(0, backup.lastIndex)
            setCurrentIndex(index)
            // Preview forces a fresh settle; otherwise playback exits, the controller is told it
            // was restored, and covers stay.
            if (preview) {
                currentIndex = -1
                settleAt(index, backup[index], forceRefresh = true, modeOverride = null)
            } else {
                currentIndex = index
                roomUtils.exit()
                AppContainer.controller().setRestored(true)
                setKeepCovers(true)
            }
            AppLog.sync("LiveFeed", "restoreRecommendNav from backup size=${backup.size} index=$index preview=$preview")
        } else if (!preview) {
            roomUtils.exit()
            AppContainer.controller().setRestored(true)
        }
    }

    /**
     * Shows the pager, waits one pager pass, ensures the preview, then resumes the controller's
     * preview on its queue.
     */
    suspend fun showPagerAndEnsure(room: RoomInfo) {
        showPager()
        suspendCancellableCoroutine<Unit> { cont -> postToPager { cont.resume(Unit) } }
        ensurePreview(room)
        val controller = AppContainer.controller()
        controller.post { controller.resumePreview() }
    }
}
