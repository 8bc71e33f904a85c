/*
 * Value types the live room coordinator and the bridge exchange: the modes and phases of the
 * container, the FeedState it reports, a room's RTC session and the richer enter session with its
 * access plan and ticket offer. RoomSession.toMap gives the base keys and EnterSession adds its
 * own to a copy, and toJson serializes whichever map the instance has. PayloadImCallback compares
 * a join generation and room id with the coordinator's current one, and ApplyPoolTask and
 * LoadingTask are coroutine bodies that act on the coordinator's feed controller.
 */
package app.live.coord

import app.chat.ChatInfo
import app.live.feed.RoomInfo
import java.util.LinkedHashMap
import org.json.JSONObject

enum class RoomMode {
    FEED,
    ROOM,
}

enum class FeedKind {
    FEED_PREVIEW,
    LIVE_ROOM,
    ERROR,
}

/**
 * toMap gives two flags of which exactly one is true: ROOM_MODE maps to roomMode true and feedMode
 * false.
 */
enum class RoomPhase {
    ROOM_MODE,
    FEED_MODE;

    /** The container's capabilities in this phase. */
    fun toMap(): Map<String, Any> = mapOf("roomMode" to (this == ROOM_MODE), "feedMode" to (this == FEED_MODE))
}

/** The container state the bridge reports (live_mode_changed, live_getContainerState). */
class FeedState(
    @JvmField val mode: RoomMode,
    @JvmField val overlay: FeedKind,
    @JvmField val roomId: String,
    val playing: Boolean,
    val capabilities: RoomPhase,
    val session: EnterSession?,
    val rtcUpgradedInPlace: Boolean,
    val errorMessage: String?,
    val switchGeneration: Int,
    val feedNavContext: String,
)

/** A room's RTC session: the credentials it plays with. */
open class RoomSession(
    @JvmField val roomId: String,
    @JvmField val token: String = "",
    @JvmField val channel: String = "",
    @JvmField val uid: Int = 0,
    @JvmField val hostUid: Int = 0,
    @JvmField val viewerCount: Int = 0,
) {
    /**
     * A LinkedHashMap, so the keys keep this order for EnterSession's copy to extend.
     */
    open fun toMap(): Map<String, Any?> = linkedMapOf(
        "roomId" to roomId, "channel" to channel, "token" to token, "uid" to uid, "hostUid" to hostUid,
        "viewerCount" to viewerCount,
    )

    /**
     * Calls the overridden toMap, so an EnterSession's JSON also holds its enter fields.
     */
    fun toJson(): String = JSONObject(toMap()).toString()
}

/** The session POST /room/api/v1/rooms/{id}/enter returns. */
class EnterSession(
    val id: String,
    val sessionId: Long,
    val rtcChannel: String,
    val rtcToken: String,
    val rtcTokenUid: Int,
    hostUid: Int,
    val imGroupId: String,
    val imAppKey: String,
    val imUserId: String,
    val imToken: String,
    val imExpireAt: Long,
    val chat: ChatInfo?,
    val tokenExpireAt: Long,
    val onlineCount: Int,
    val playbackSessionId: Long,
    val access: AccessPlan,
    val hasLiveAccess: Boolean,
) : RoomSession(id, rtcToken, rtcChannel, rtcTokenUid, hostUid, onlineCount) {
    /**
     * Copies the base map and appends to it: the six base keys plus six here make twelve entries,
     * and allowed carries finalAllowed, not allowed.
     */
    override fun toMap(): Map<String, Any?> = LinkedHashMap(super.toMap()).apply {
        put("sessionId", sessionId)
        put("playbackSessionId", playbackSessionId)
        put("imGroupId", imGroupId)
        put("tokenExpireAt", tokenExpireAt)
        put("accessMode", access.accessMode)
        put("allowed", access.finalAllowed)
    }
}

/** The room's live access plan. */
class AccessPlan(
    val accessMode: String,
    val allowed: Boolean,
    val finalAllowed: Boolean,
    val entitled: Boolean,
    val permanent: Boolean,
    val entitlementExpireAt: Long,
    val ticketExempt: Boolean,
    val dailyFreeSec: Int,
    val usedSec: Int,
    val remainingSec: Int,
    val reason: String,
    val nextAction: String,
    val offer: TicketOffer,
)

/** The ticket offer of an AccessPlan. */
class TicketOffer(val priceMinor: Long, val currency: String, val durationDays: Int, val durationText: String)

class CoordException(val code: Int, message: String) : Exception(message)

/** The IM join's check: true while the coordinator is still on this enter (kind 3). */
class PayloadImCallback(
    private val generationId: Long,
    private val coordinator: LiveRoomCoordinator,
    private val enter: EnterSession,
    private val joinGeneration: Int,
) : () -> Boolean {
    /**
     * True only while the coordinator's current generation and room still match joinGeneration and
     * this enter's room id.
     */
    override fun invoke(): Boolean = coordinator.isCurrentGeneration(joinGeneration, enter.id)
}

/** Applies a pool from the bridge (live_applyFeedPool) with preview of the start room. */
class ApplyPoolTask(
    private val coordinator: LiveRoomCoordinator,
    private val rooms: ArrayList<RoomInfo>,
    private val startRoomId: String,
    private val context: app.live.feed.FeedContext,
    private val page: Int,
    private val hasMore: Boolean,
    completion: kotlin.coroutines.Continuation<*>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Applies the bridge's pool through the feed controller with the true flag, starting from
        // startRoomId.
        coordinator.feedController.applyRoomPool(rooms, startRoomId, context, true, page, hasMore)
    }
}

/** live_setEntitlementLoading on the main thread. */
class LoadingTask(
    private val loading: Boolean,
    private val coordinator: LiveRoomCoordinator,
    private val roomId: String,
    private val requestId: String,
    completion: kotlin.coroutines.Continuation<*>?,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    /**
     * With request a loading, an end from request b returns at once; only a's end clears the id.
     */
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
        // Only the request that began the loading ends it; the current room's video waits under its
        // cover meanwhile.
        if (loading) coordinator.entitlementRequestId = requestId
        else if (coordinator.entitlementRequestId == requestId) coordinator.entitlementRequestId = null
        else return
        // Covers follow loading only when the room is still current; after a switch the id is
        // still recorded or cleared but the covers stay.
        if (coordinator.snapshot().roomId == roomId) coordinator.feedController.setKeepCovers(loading)
    }
}
