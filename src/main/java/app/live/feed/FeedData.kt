package app.live.feed

import android.view.TextureView
import app.bridge.AppContainer
import fenreno.FenreNoHandler
import logging.AppLog
import org.json.JSONArray
import org.json.JSONObject

data class StreamSession(val roomId: String, val promoted: Boolean, val ready: Boolean, val extra: String)

enum class FeedContext(val value: String) {
    RECOMMEND("recommend"),
    PURCHASED_TICKET("purchased_ticket"),
    DISCOVER_FEED("discover_feed"),
    FOLLOW_RECOMMEND("follow_recommend"),
    FOLLOWING("following");

    companion object {
        @JvmStatic
        fun parse(value: String?): FeedContext? = entries.firstOrNull { it.value == value }
    }
}

enum class CoverWaitStyle {
    BLANK_LOADING,
}

/** A video view of the pager and the room it is bound to. */
class VideoSlot(@JvmField var roomId: String?, @JvmField var view: TextureView?)

/** Pager events: a page settled, a drag started or ended, the drag offset moved or came to rest. */
interface FeedPagerListener {
    fun onPageSettled(index: Int, room: RoomInfo)
    fun onPagerDrag(dragging: Boolean)
    fun onPagerOffset(offsetY: Float, phase: String)
}

/** One page of the feed pool from the server. */
class PoolRequest(
    val context: FeedContext,
    val page: Int,
    val cursor: String,
    val excludeIds: LinkedHashSet<String>,
) {
    /** GET /room/api/v1/rooms/feed; null when the page cannot be had. */
    fun execute(): PoolResponse? = try {
        val query = JSONObject().put("context", context.value).put("page", page).put("cursor", cursor)
            .put("exclude", excludeIds.joinToString(","))
        val data = FenreNoHandler.unwrapResponse(AppContainer.accountClient().request("GET", "/room/api/v1/rooms/feed", query))
        val list = data.optJSONArray("rooms") ?: JSONArray()
        PoolResponse(data.optString("cursor"), data.optBoolean("has_more"), (0 until list.length()).mapNotNull { RoomInfo.fromJson(list.getJSONObject(it)) })
    } catch (e: Exception) {
        AppLog.warn("LiveFeed", "pool page failed ctx=${context.value} page=$page", e)
        null
    }
}

class PoolResponse(val cursor: String, val hasMore: Boolean, val rooms: List<RoomInfo>)

/** Kind 1: settle the feed on the room (posted to the pager). */
class FeedTask(private val controller: FeedController, private val room: RoomInfo, private val kind: Int) : () -> Unit {
    override fun invoke() {
        val index = controller.rooms.indexOfFirst { it.id == room.id }
        if (index >= 0) controller.settleAt(index, room, true)
    }
}
