package app.live.feed

import org.json.JSONObject

/** A live room of the feed pool. */
data class RoomInfo(
    @JvmField val id: String,
    val title: String = "",
    val coverUrl: String? = null,
    val hostName: String = "",
    val avatar: String = "",
    val hostUserId: String = "",
    val isLive: Boolean = true,
    val rtcChannel: String = "",
    val rtcToken: String = "",
    val rtcTokenUid: Int = 0,
) {
    val hasCover: Boolean get() = !coverUrl.isNullOrBlank()

    /** The same room, no longer live. */
    fun closedCopy(): RoomInfo = copy(isLive = false)

    companion object {
        /** A room from the page's or the server's JSON; null without an id. */
        @JvmStatic
        fun fromJson(json: JSONObject): RoomInfo? {
            val id = json.optString("id").ifBlank { json.optString("roomId") }
            if (id.isBlank()) return null
            return RoomInfo(
                id,
                json.optString("title"),
                json.optString("cover").ifBlank { null },
                json.optString("hostName"),
                json.optString("avatar"),
                json.optString("hostUserId"),
                json.optBoolean("isLive", true),
                json.optString("rtcChannel"),
                json.optString("rtcToken"),
                json.optInt("rtcTokenUid", 0),
            )
        }
    }
}
