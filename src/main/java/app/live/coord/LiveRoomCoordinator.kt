/*
 * Moves a viewer between the scrolling live feed and a single entered room. enterRoom checks the
 * seamless-enter config, then launchEnter bumps a generation counter and, on Main, fetches the
 * room's enter session over HTTP, upgrades RTC, joins IM and finally applies ROOM state and
 * notifies the listeners. exitToFeed, onKicked and resetToFeed bump the same counter and cancel
 * the jobs, so an enter still in flight finds its generation stale at its next check and stops.
 * The volatile state fields are gathered by snapshot() into the FeedState that the state listener
 * receives after each transition.
 */
package app.live.coord

import android.os.SystemClock
import app.bridge.AppContainer
import app.bridge.FeedListener
import app.chat.ChatInfoParser
import gift.GiftStopTask
import app.im.ImCallback
import app.json.JsonUtils
import app.live.callback.ErrorCallback
import app.live.callback.FeedStateListener
import app.live.callback.LoadingCallback
import app.live.callback.RoomListener
import app.live.callback.VisibilityCallback
import app.live.feed.FeedController
import app.live.feed.PlaybackClock
import app.live.feed.RoomInfo
import app.live.room.RoomUtils
import logging.AppLog
import app.camera.MultiTypeHolder
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

class LiveRoomCoordinator(
    @JvmField val feedController: FeedController,
    @JvmField val player: RoomUtils,
) {
    /**
     * Incremented by every enter, exit and reset. An enter keeps the value it produced and
     * isCurrentGeneration compares it: enter A gets 5, enter B bumps it to 6, and A's next check
     * sees 5 != 6 and returns.
     */
    val generation = AtomicInteger(0)
    /**
     * The enter in flight; launchEnter cancels the previous one before it starts a new one.
     */
    var enterJob: Job? = null
    /**
     * Follow-up work after a room is left, such as the kick skip started by onKicked; exits and
     * resets cancel it.
     */
    var feedJob: Job? = null
    /**
     * The RTC stop or room leave started by exitToFeed, or the RTC stop that follows an enter the
     * server refused.
     */
    var exitJob: Job? = null

    // ── State ──
    @JvmField @Volatile var mode: RoomMode = RoomMode.FEED
    /**
     * LIVE_ROOM once a room is applied, ERROR after a failed enter and FEED_PREVIEW otherwise;
     * isInRoom and snapshot read it together with mode.
     */
    @Volatile var viewType: FeedKind = FeedKind.FEED_PREVIEW
    /**
     * The enter session fetched for the current room; null in feed mode, where syncChatSession and
     * onRoomPayload throw through checkNotNull.
     */
    @Volatile var session: EnterSession? = null
    /**
     * Assigned only in applyRoomState; the exit paths fall back to the feed controller's current
     * room when it is null.
     */
    @Volatile var currentRoom: RoomInfo? = null
    @Volatile var streaming = false
    /**
     * Cleared when an enter starts, when a room is applied and on every exit or reset; reported in
     * each snapshot.
     */
    @Volatile var pendingRoomId: String? = null
    /**
     * The route session that AppContainer.sessionFor gives for the room being entered; passed to
     * every IM join and cleared on exit or reset.
     */
    @Volatile var pendingRoute: RoomSession? = null
    /** The live_setEntitlementLoading request whose loading holds the room's cover. */
    var entitlementRequestId: String? = null

    // ── Listeners ──
    var stateListener: FeedStateListener? = null
    /**
     * Receives the room and its session after a full enter; roomListener receives them instead
     * after a session-only switch.
     */
    var feedListener: FeedListener? = null
    var roomListener: RoomListener? = null
    var loadingCallback: LoadingCallback? = null
    /**
     * Receives the exception message, or "enter failed", when an enter that is still current
     * throws.
     */
    var errorCallback: ErrorCallback? = null
    var enterCallback: FeedStateListener? = null
    /**
     * Called by applyRoomState with true exactly when the room's stream was not already playing in
     * place.
     */
    var visibilityCallback: VisibilityCallback? = null
    var exitCallback: ErrorCallback? = null
    /** Back in FEED from a room: the container shows the feed page again. */
    var onRoomClosed: LoadingCallback? = null

    /**
     * Registers this coordinator with the feed controller as soon as it is constructed.
     */
    init {
        feedController.coordinatorRef = MultiTypeHolder(3, this)
    }

    /**
     * This restores the recommend feed, then rejoins IM only when a session already exists for
     * the snapshot's room.
     */
    fun startPrefetch() {
        // Restoring the nav first lets snapshot() fall back to the restored feed's current room
        // when neither a session nor a room is set.
        AppContainer.scope.launch(Dispatchers.Main) {
            feedController.restoreRecommendNav(true)
            loadRoomSession(snapshot().roomId)
        }
    }

    /**
     * Serves both a fresh enter and a session-only switch. It returns without work when seamless
     * enter is off or the room is already fully entered; otherwise it starts the enter with the
     * route session looked up for the room id.
     */
    fun enterRoom(room: RoomInfo, sessionOnly: Boolean, preferHotZone: Boolean) {
        val roomId = room.id
        if (!shouldSeamlessEnter(roomId, sessionOnly)) return
        launchEnter(room, sessionOnly, preferHotZone, AppContainer.sessionFor(roomId))
    }

    /**
     * The bridge passes keepPlayback as reset and roomClosed as allowPreview. Playback kept, the
     * room's stream goes on in the feed and the room is left only when nothing uses it; otherwise
     * RTC stops, and a closed room is marked closed in the feed (stop code 6002).
     */
    fun exitToFeed(reset: Boolean, allowPreview: Boolean, force: Boolean) {
        // force lets onKicked leave even when mode already reads FEED.
        if (mode == RoomMode.FEED && !force) { AppLog.info("LiveRoomCoord", "exitToFeed ignored \u2014 already FEED"); return }
        // Falls back to the pager's room when no room was applied; clearRoom gets an empty id when
        // neither exists.
        val leaving = currentRoom ?: feedController.getCurrentRoom()
        val leavingRoomId = currentRoom?.id ?: feedController.getCurrentRoom()?.id ?: ""
        AppContainer.clearRoom(leavingRoomId)
        pendingRoute = null
        // The bump makes any running enter drop at its next isCurrentGeneration check, even before
        // its cancellation takes effect.
        generation.incrementAndGet()
        // Stops earlier follow-up, enter and exit work before the new exit work below is started.
        feedJob?.cancel(); feedJob = null; enterJob?.cancel(); exitJob?.cancel()
        AppContainer.scope.launch(Dispatchers.Main) {
            cancelPendingGifts()
            // fromRoom is read before mode is overwritten, so onRoomClosed fires only when the
            // viewer really came from ROOM.
            val fromRoom = mode == RoomMode.ROOM
            mode = RoomMode.FEED
            viewType = FeedKind.FEED_PREVIEW
            session = null
            pendingRoomId = null
            // The pager is refreshed before listeners see the FEED snapshot.
            if (reset) feedController.pager.refresh()
            stateListener?.invoke(snapshot())
            if (fromRoom) onRoomClosed?.invoke()
        }
        if (leaving != null) {
            // Worked cases: reset true and allowPreview false leaves the room; reset false and
            // allowPreview false stops RTC with code 0; allowPreview true stops RTC with 6002
            // whatever reset is.
            val body = if (reset && !allowPreview) RoomLeaveAction(this, leaving, null) else RtcStopAction(if (allowPreview) 6002 else 0, null, this, leaving)
            exitJob = AppContainer.scope.launch(Dispatchers.Main, block = body.asCoroutine())
        }
    }

    /** The room's chat removed the viewer (mode is the kick's reason code): back to the feed, then on to the next room. */
    fun onKicked(mode: Int) {
        // The room is captured before exitToFeed so the skip action knows which room was left;
        // with no room at all, nothing happens.
        val room = currentRoom ?: feedController.getCurrentRoom() ?: return
        // Forced, with no reset and no preview, so RTC stops with code 0 even if mode already
        // reads FEED.
        exitToFeed(false, false, true)
        // Assigned after exitToFeed, whose cancel of feedJob would otherwise stop this skip.
        feedJob = AppContainer.scope.launch(Dispatchers.Main, block = KickSkipAction(mode, null, this, room).asCoroutine())
    }

    /**
     * Clears like exitToFeed and bumps the generation, but resets state on the calling thread,
     * blanks the pager's entered room and channel, notifies no listener and starts no RTC stop or
     * leave.
     */
    fun resetToFeed() {
        val leavingRoomId = currentRoom?.id ?: feedController.getCurrentRoom()?.id ?: ""
        AppContainer.clearRoom(leavingRoomId)
        pendingRoute = null
        generation.incrementAndGet()
        feedJob?.cancel(); feedJob = null; enterJob?.cancel(); enterJob = null; exitJob?.cancel(); exitJob = null
        cancelPendingGifts()
        mode = RoomMode.FEED
        val feedPager = feedController.pager
        feedPager.enteredRoomId = ""
        feedPager.enteredChannel = ""
        feedPager.refresh()
        viewType = FeedKind.FEED_PREVIEW
        session = null; pendingRoomId = null
    }

    /**
     * All four must hold, so an ERROR view after a failed enter counts as not being in the room.
     */
    fun isInRoom(roomId: String): Boolean = mode == RoomMode.ROOM && currentRoom?.id == roomId && session != null && viewType == FeedKind.LIVE_ROOM
    /**
     * Ignored in FEED mode; the scroll is posted to the pager, not run inline.
     */
    fun scrollToIndex(index: Int) { if (mode != RoomMode.ROOM) return; feedController.postToPager { feedController.scrollToOffset(index) } }

    /** Cancels the enter, feed and exit jobs (container teardown). */
    fun release() { enterJob?.cancel(); enterJob = null; feedJob?.cancel(); feedJob = null; exitJob?.cancel(); exitJob = null }

    /** In ROOM mode a settle on another room switches the room to it. */
    suspend fun resyncRoom() {
        if (mode != RoomMode.ROOM) return
        val room = feedController.getCurrentRoom() ?: return
        // A session-only switch without hot-zone preference; when the settled room is already
        // entered, nothing happens.
        if (!isInRoom(room.id)) enterRoom(room, true, false)
    }

    /**
     * live_syncChatSession (on Main): the page's chat session for the current room ({roomId, im:
     * {user_id, token, chatroom_id, expire_at}}) joins its IM; what it leaves out is the enter session's.
     */
    fun syncChatSession(params: JSONObject) {
        // Throws IllegalStateException with no session and IllegalArgumentException when the
        // params name another room; a missing roomId counts as the current one.
        val enter = checkNotNull(session) { "room session missing" }
        require(params.optString("roomId", enter.id) == enter.id) { "chat session changed" }
        val im = params.optJSONObject("im") ?: JSONObject()
        // Each blank IM field falls back to the enter session's; the chatroom id falls back
        // further to the room id when the session's group id is blank too.
        AppContainer.joinIm(pendingRoute, enter.imAppKey, im.optString("user_id").ifBlank { enter.imUserId }, im.optString("token").ifBlank { enter.imToken },
            im.optInt("expire_at", enter.imExpireAt.toInt()), im.optString("chatroom_id").ifBlank { enter.imGroupId.ifBlank { enter.id } }, ImCallback(this, enter.id, generation.get(), 3))
    }

    /**
     * Returns what AppContainer.joinIm reports; the account client's generation and this
     * coordinator's generation both go to the callback.
     */
    suspend fun onRoomPayload(data: JSONObject): Boolean {
        val generationId = AppContainer.accountClient().generation
        // Session, generation and route are read together on Main so they describe one state.
        val (room, joinGeneration, sessionRef) = withContext(Dispatchers.Main) {
            Triple(checkNotNull(session), generation.get(), pendingRoute)
        }
        return AppContainer.joinIm(sessionRef, room.imAppKey, room.imUserId, room.imToken, room.imExpireAt.toInt(), room.imGroupId, PayloadImCallback(generationId, this@LiveRoomCoordinator, room, joinGeneration))
    }

    private fun shouldSeamlessEnter(roomId: String, sessionOnly: Boolean): Boolean {
        // An enter before the SDK config exists throws instead of returning false.
        val config = AppContainer.config ?: throw IllegalStateException("LiveSDK is not initialized")
        if (!config.seamlessEnter) {
            // With seamless enter off, the listener is still sent the unchanged state.
            AppContainer.scope.launch { stateListener?.invoke(snapshot()) }
            return false
        }
        // A session-only switch passes even for the room already entered; enterSessionOnly then
        // upgrades RTC in place.
        if (!sessionOnly && isInRoom(roomId)) {
            AppLog.info("LiveRoomCoord", "enterRoom ignored \u2014 already in room=$roomId")
            val message = "COORD_ENTER_DROPPED room=$roomId reason=already_in_room t=${SystemClock.elapsedRealtime()}"
            if (AppLog.debugEnabled) AppLog.debug("FeedAccept", message)
            return false
        }
        return true
    }

    private fun launchEnter(room: RoomInfo, sessionOnly: Boolean, preferHotZone: Boolean, route: RoomSession?) {
        // The route is stored before the generation bump so the IM joins of this enter see it.
        pendingRoute = route
        // gen names this attempt; every later stage compares it through isCurrentGeneration.
        val gen = generation.incrementAndGet()
        enterJob?.cancel()
        pendingRoomId = null
        enterJob = AppContainer.scope.launch(Dispatchers.Main) {
            try {
                enterSessionOnly(room, gen, sessionOnly, route)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a superseded enter ends without reporting an error.
                throw e
            } catch (e: Exception) {
                // A refused or failed enter reaches the page as live_enter_failed; a refusal by
                // the server also stops the room's RTC.
                AppLog.warn("LiveRoomCoord", "enter failed room=${room.id}", e)
                // A failure of a superseded enter, or of one whose room the pager has left, is
                // only logged.
                if (!isCurrentGeneration(gen, room.id)) return@launch
                viewType = FeedKind.ERROR
                errorCallback?.invoke(e.message ?: "enter failed")
                // Only CoordException carries a stop code: the server's code, or the HTTP status
                // when the code was 0. Other failures leave RTC alone.
                if (e is CoordException) exitJob = AppContainer.scope.launch(Dispatchers.Main, block = RtcStopAction(e.code, null, this@LiveRoomCoordinator, room).asCoroutine())
            }
        }
    }

    // ── Internal ──

    private suspend fun enterSessionOnly(room: RoomInfo, gen: Int, sessionOnly: Boolean, route: RoomSession?) {
        AppLog.info("LiveRoomCoord", "enterRoom sessionOnly room=${room.id} switch=$sessionOnly gen=$gen")
        // Whether the stream played before the enter decides whether onJoined refreshes the pager
        // once IM is joined.
        val streamingAtEnter = RoomUtils.isStreaming(room)
        cancelPendingGifts()
        if (!isCurrentGeneration(gen, room.id)) { logDroppedEnter(gen, room.id, "session_only_before_fetch"); return }
        // A response with no data object returns null, which !! turns into an exception that
        // launchEnter reports as a failed enter.
        val enter = withContext(Dispatchers.IO) { fetchEnterSession(room)!! }
        // Checked again because an exit or a newer enter may have happened while the fetch waited.
        if (!isCurrentGeneration(gen, room.id)) { logDroppedEnter(gen, room.id, "session_only_after_fetch"); return }
        // RTC moves to the room's session: in place when the room's stream already plays, the
        // enter token renewed when the room is entered again.
        val upgrade = if (sessionOnly && isInRoom(room.id)) RoomUpgradeAction(true, this, room, enter, null) else RoomUpgradeAction(room, this, sessionOnly, enter, null)
        (upgrade as suspend () -> Any?).invoke()
        val roomId = room.id
        val onJoined: suspend () -> Unit = {
            if (!streamingAtEnter) refreshPager(enter.id, RoomUtils.isStreaming(room))
        }
        // coroutineScope waits for both the IM join and the launched onJoined, so nothing is
        // applied until both finish.
        val applied: Boolean? = coroutineScope {
            launch { onJoined() }
            joinIm(enter, gen, roomId, route)
            true
        }
        if (applied == null) return
        if (!isCurrentGeneration(gen, room.id)) { logDroppedEnter(gen, room.id, "session_only_before_apply"); return }
        checkAccessGate(room.id, enter.access, enter.hasLiveAccess)
        withContext(Dispatchers.Main) {
            // After the check above the pager shows this room or none; with none, the room is
            // selected here.
            if (feedController.getCurrentRoom()?.id != room.id) feedController.selectRoomById(room.id)
        }
        if (!isCurrentGeneration(gen, room.id)) { logDroppedEnter(gen, room.id, "session_only_resync"); return }
        // upgradedInPlace is whether the room streams now, after the upgrade and the IM join.
        applyRoomState(room, enter, sessionOnly, streamingFlag = true, upgradedInPlace = RoomUtils.isStreaming(room))
        feedController.reportFeedEvent("coord_session_only_ok", room.id, enter.id, "switch=$sessionOnly streamingAtEnter=$streamingAtEnter")
        val enteredId = enter.id
        val message = "COORD_ENTER room=$enteredId switch=$sessionOnly upgradedInPlace=true t=${SystemClock.elapsedRealtime()}"
        if (AppLog.debugEnabled) AppLog.debug("FeedAccept", message)
        AppLog.info("LiveRoomCoord", "ROOM sessionOnly ready room=${enter.id} switch=$sessionOnly gen=$gen")
    }

    /**
     * Commits ROOM state first, then notifies in order: state listener, room or feed listener,
     * visibility callback. It ends by dropping kept covers or waiting on the cover.
     */
    private fun applyRoomState(room: RoomInfo, enter: EnterSession, sessionOnly: Boolean, streamingFlag: Boolean, upgradedInPlace: Boolean) {
        streaming = streamingFlag; currentRoom = room; session = enter
        mode = RoomMode.ROOM; viewType = FeedKind.LIVE_ROOM; pendingRoomId = null
        if (feedController.getCurrentRoom()?.id != room.id) feedController.selectRoomById(room.id)
        feedController.scrollEnabled = true; feedController.pager.setScrollEnabled(true)
        stateListener?.invoke(snapshot())
        if (sessionOnly) roomListener?.invoke(room, enter) else feedListener?.invoke(room, enter)
        visibilityCallback?.invoke(!upgradedInPlace)
        // If the pager has moved off the room meanwhile, the covers are left as they are.
        if (upgradedInPlace) { if (feedController.getCurrentRoom()?.id != room.id) return; feedController.setKeepCovers(false) } else feedController.showCoverWait(room.id)
    }

    /**
     * Logs and reports the stage that dropped a stale enter, with the pager index, session room
     * and chat channel at that moment.
     */
    private fun logDroppedEnter(gen: Int, roomId: String, stage: String) {
        AppLog.info("LiveRoomCoord", "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feedController.getCurrentRoom()?.id}")
        PlaybackClock.trace("COORD_ENTER_DROPPED room=$roomId reason=$stage t=${SystemClock.elapsedRealtime()}")
        val index = feedController.currentIndex
        val sessionRoomId = session?.id ?: ""
        val channel = AppContainer.chatState().currentChannel ?: ""
        val rooms = feedController.rooms
        val roomsSummary = PlaybackClock.describe(feedController.currentIndex, rooms)
        PlaybackClock.reportStale("coord_enter_stale", index, roomId, sessionRoomId, channel, gen, roomsSummary, "stage=$stage pager=${feedController.getCurrentRoom()?.id ?: ""}")
    }

    /**
     * An unresolved gate (no live_access in the enter response) leaves the pager untouched. A
     * blocked plan marks the pager with the flag set to false (true is allowed, as the bridge
     * passes it).
     */
    suspend fun checkAccessGate(roomId: String, accessPlan: AccessPlan, flowResolved: Boolean) {
        if (!flowResolved) { AppLog.warn("LiveRoomCoord", "ROOM access media gate unresolved room=$roomId", null); return }
        withContext(Dispatchers.Main) { refreshPager(roomId, accessPlan.finalAllowed) }
        AppLog.info("LiveRoomCoord", "ROOM access media gate room=$roomId blocked=${!accessPlan.finalAllowed} action=${accessPlan.nextAction}")
    }

    /**
     * Rejoins IM only when a session exists and the applied room matches roomId.
     */
    suspend fun loadRoomSession(roomId: String) {
        val prepared = withContext(Dispatchers.Main) {
            val current = session
            if (current == null || currentRoom?.id != roomId) null else Triple(current, generation.get(), pendingRoute)
        }
        if (prepared != null) {
            joinIm(prepared.first, prepared.second, roomId, prepared.third)
        }
    }

    suspend fun joinIm(enter: EnterSession, generationId: Int, roomId: String, route: RoomSession?) {
        val chat = enter.chat
        // A known chat that is not live, or incomplete IM credentials, means there is nothing to join yet
        if (chat != null && (chat.status != "live" || enter.imToken.isBlank() || enter.imUserId.isBlank() || enter.imGroupId.isBlank())) return
        // Without chat info the session's token expiry is used, otherwise the IM expiry; toInt
        // keeps only the Long's low 32 bits.
        val expireAt = (if (chat == null) enter.tokenExpireAt else enter.imExpireAt).toInt()
        // A blank group id falls back to the enter session's id.
        val joined = AppContainer.joinIm(route, enter.imAppKey, enter.imUserId, enter.imToken, expireAt, enter.imGroupId.ifBlank { enter.id }, ImCallback(this, roomId, generationId, 3))
        // A false result is only logged; nothing here retries.
        if (!joined) AppLog.warn("LiveRoomCoord", "IM join pending \u2014 waiting for credentials room=${enter.id}", null)
    }

    /**
     * Called from enterSessionOnly on Dispatchers.IO, and its request is not suspending.
     */
    private fun fetchEnterSession(room: RoomInfo): EnterSession? {
        val apiClient = AppContainer.accountClient()
        val root = apiClient.request("POST", "/room/api/v1/rooms/${room.id}/enter", body = JSONObject())
        // A missing code reads as -1 and fails; a missing _httpStatus reads as 200.
        val code = root.optInt("code", -1); val httpStatus = root.optInt("_httpStatus", 200)
        if (code != 0 || httpStatus !in 200..299) {
            val message = root.optString("message").ifBlank { "enter failed code=$code" }
            if (code == 6002) PlaybackClock.reportReject(code, "enter_api_reject", room.id, "msg=$message")
            // Code 0 with status 503 throws 503; code 6002 throws 6002 whatever the status.
            throw CoordException(if (code == 0) httpStatus else code, message)
        }
        val data = root.optJSONObject("data") ?: return null
        // A missing or non-positive room_id keeps the requested room's id.
        val roomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: room.id
        val access = data.optJSONObject("live_access")
        // Any access mode but paid, a missing one included, becomes free.
        val accessMode = access?.optString("access_mode", access.optString("accessMode", "free"))?.takeIf { it == "paid" } ?: "free"
        val offer = access?.optJSONObject("offer")
        // Most fields try several key spellings, then the RoomInfo's own RTC values. The IM group
        // id falls back to the room id only when the response has no chat object. With no
        // live_access a fully allowed free plan is built.
        return EnterSession(roomId, data.optLong("session_id", 0L), data.optString("rtc_channel").ifBlank { room.rtcChannel }, data.optString("rtc_token").ifBlank { room.rtcToken }, data.optInt("rtc_token_uid", room.rtcTokenUid), JsonUtils.getInt("rtc_host_uid", data).takeIf { it > 0 } ?: JsonUtils.getInt("host_rtc_uid", data).takeIf { it > 0 } ?: 0, data.optString("im_group_id").ifBlank { data.optString("im_channel").ifBlank { data.optJSONObject("im")?.optString("chatroom_id").orEmpty().ifBlank { if (data.optJSONObject("chat") == null) roomId else "" } } }, data.optString("im_app_key").ifBlank { data.optString("appkey").ifBlank { data.optString("app_key").ifBlank { data.optJSONObject("im")?.optString("appkey").orEmpty().ifBlank { data.optJSONObject("im")?.optString("app_key").orEmpty() } } } }, data.opt("im_user_id")?.toString()?.takeIf { it != "null" }.orEmpty().ifBlank { data.opt("userId")?.toString()?.takeIf { it != "null" }.orEmpty().ifBlank { data.opt("user_id")?.toString()?.takeIf { it != "null" }.orEmpty().ifBlank { data.optJSONObject("im")?.opt("userId")?.toString()?.takeIf { it != "null" }.orEmpty().ifBlank { data.optJSONObject("im")?.opt("user_id")?.toString()?.takeIf { it != "null" }.orEmpty() } } } }, data.optString("im_token").ifBlank { data.optJSONObject("im")?.optString("token").orEmpty() }, data.optJSONObject("im")?.optLong("expire_at", 0L) ?: 0L, ChatInfoParser.parse(data.optJSONObject("chat")), data.optLong("token_expire_at", 0L), data.optInt("online_count", 0), data.optLong("playback_session_id", 0L), if (access == null) AccessPlan("free", true, true, false, false, 0L, false, 0, 0, 0, "free_app", "none", TicketOffer(0L, "CNY", 0, "")) else {
            // Without explicit flags, allowed follows the mode and finalAllowed follows allowed:
            // paid with neither key gives both false.
            val allowed = if (access.has("allowed")) access.optBoolean("allowed") else accessMode == "free"
            val finalAllowed = if (access.has("final_allowed")) access.optBoolean("final_allowed") else if (access.has("finalAllowed")) access.optBoolean("finalAllowed") else allowed
            AccessPlan(accessMode, allowed, finalAllowed, access.optBoolean("entitled", false), access.optBoolean("permanent", false), access.optLong("entitlement_expire_at", access.optLong("entitlementExpireAt", 0L)), access.optBoolean("ticket_exempt", access.optBoolean("ticketExempt", false)), access.optInt("daily_free_sec", access.optInt("dailyFreeSec", 0)), access.optInt("used_sec", access.optInt("usedSec", 0)), access.optInt("remaining_sec", access.optInt("remainingSec", 0)), access.optString("reason", ""), access.optString("next_action", access.optString("nextAction", "none")), TicketOffer(offer?.optLong("price_minor", offer.optLong("priceMinor", 0L)) ?: 0L, offer?.optString("currency", "CNY") ?: "CNY", offer?.optInt("duration_days", offer.optInt("durationDays", 0)) ?: 0, offer?.optString("duration_text", offer.optString("durationText", "")) ?: "")) }, data.has("live_access") && !data.isNull("live_access"))
    }

    fun refreshPager(targetRoomId: String, sessionOnly: Boolean) {
        // A blank target falls back to the snapshot's room id.
        feedController.markRoomJoinPending(targetRoomId.ifBlank { snapshot().roomId }, sessionOnly)
    }
    /**
     * runCatching swallows failures from AppContainer.gifts() or the post.
     */
    private fun cancelPendingGifts() { runCatching { val gifts = AppContainer.gifts(); gifts.handler.post(GiftStopTask(gifts, 2)) } }
    // Only the latest enter attempt may proceed, and only while the pager still shows its room (or none)
    fun isCurrentGeneration(gen: Int, roomId: String): Boolean { if (gen != generation.get()) return false; return feedController.getCurrentRoom()?.id?.let { it == roomId } ?: true }

    companion object {
        /** The frame CoordinatorContinuation resumes. */
        @JvmStatic
        suspend fun enterSessionOnly(owner: LiveRoomCoordinator, room: RoomInfo, gen: Int, sessionOnly: Boolean, route: RoomSession?) =
            owner.enterSessionOnly(room, gen, sessionOnly, route)
    }

    /**
     * The room id prefers the session, then the applied room, then the pager's room. Phase is
     * ROOM_MODE only in ROOM mode without an ERROR view.
     */
    fun snapshot(): FeedState {
        val roomId = session?.id ?: currentRoom?.id ?: feedController.getCurrentRoom()?.id ?: ""
        val phase = if (mode == RoomMode.ROOM && viewType != FeedKind.ERROR) RoomPhase.ROOM_MODE else RoomPhase.FEED_MODE
        return FeedState(mode, viewType, roomId, AppContainer.chatState().connected, phase,
            session, streaming, pendingRoomId, generation.get(), feedController.feedMode.value)
    }
}

/** A coord coroutine body (a SuspendLambda taking scope and completion) as a launch block. */
@Suppress("UNCHECKED_CAST")
private fun Any.asCoroutine() = this as suspend CoroutineScope.() -> Unit
