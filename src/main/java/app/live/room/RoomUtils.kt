package app.live.room

import android.view.View
import app.live.feed.RoomInfo

/**
 * The feed's preview player: joins a room's stream for the pager (preview, warm neighbours,
 * promotion to the room) over the RTC controller.
 */
class RoomUtils {
    @JvmField var roomId: String = ""
    @Volatile var previewRoomId: String? = null

    fun preload(room: RoomInfo, priority: Int, reason: String) {
        TODO("issue 9: warm the room's stream")
    }

    fun prefetch(room: RoomInfo, index: Int) {
        TODO("issue 9: prefetch the room (runs on IO)")
    }

    fun attach(room: RoomInfo, view: View?) {
        TODO("issue 9: show the room's stream in the view")
    }

    fun bindFallback(room: RoomInfo, view: View, reason: String) {
        TODO("issue 9: bind the view while the stream is missing")
    }

    fun rejoin(room: RoomInfo, view: View?, force: Boolean) {
        TODO("issue 9: join the room's preview again")
    }

    suspend fun awaitFirstFrame(room: RoomInfo, view: View?) {
        TODO("issue 9: suspend until the room's first frame")
    }

    fun ensureSettle(room: RoomInfo): Boolean {
        TODO("issue 9: promote the settled room's stream; true when promoted")
    }

    fun isPrepared(room: RoomInfo): Boolean {
        TODO("issue 9: whether the room's stream is prepared")
    }

    fun isJoined(roomId: String): Boolean {
        TODO("issue 9: whether the room's stream is joined")
    }

    fun isRoomLive(roomId: String): Boolean {
        TODO("issue 9: whether the room's stream renders")
    }

    fun isPreview(roomId: String): Boolean {
        TODO("issue 9: whether the room is the preview room")
    }

    fun leaveRoom(room: RoomInfo) {
        TODO("issue 9: leave the room's stream")
    }

    fun stopRtc() {
        TODO("issue 9: stop RTC after a stop code")
    }

    fun exit() {
        TODO("issue 9: stop the preview")
    }

    fun cleanup() {
        TODO("issue 9: release the warm streams")
    }

    fun releaseAll() {
        TODO("issue 9: release every stream (container teardown)")
    }

    companion object {
        @JvmStatic
        fun isStreaming(room: RoomInfo): Boolean {
            TODO("issue 9: whether the room is streaming")
        }

        @JvmStatic
        fun isWarm(room: RoomInfo): Boolean {
            TODO("issue 9: whether the room is warm")
        }

        @JvmStatic
        fun isLiveStreamId(roomId: String): Boolean {
            TODO("issue 9: whether the id is a live stream's")
        }

        @JvmStatic
        fun isLiveRoom(room: RoomInfo): Boolean = isLiveRoom(room.id)

        @JvmStatic
        fun isLiveRoom(roomId: String): Boolean {
            TODO("issue 9: whether the room is live")
        }

        @JvmStatic
        fun isStreamRendering(roomId: String): Boolean {
            TODO("issue 9: whether the room's stream renders")
        }

        @JvmStatic
        fun resetRtc() {
            TODO("issue 9: reset the shared RTC state")
        }
    }
}
