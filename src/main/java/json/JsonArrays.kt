package json

import app.live.feed.RoomInfo
import org.json.JSONArray

object JsonArrays {
    /** The rooms of a pool payload; entries that are not rooms are dropped. */
    @JvmStatic
    fun toArrayList(array: JSONArray): ArrayList<RoomInfo> {
        val rooms = ArrayList<RoomInfo>(array.length())
        for (i in 0 until array.length()) {
            array.optJSONObject(i)?.let(RoomInfo::fromJson)?.let(rooms::add)
        }
        return rooms
    }
}
