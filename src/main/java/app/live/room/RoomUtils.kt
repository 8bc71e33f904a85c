package app.live.room

import android.view.View
import app.bridge.AppContainer
import app.live.feed.PlaybackClock
import app.live.feed.RoomInfo
import rtc.LiveController

/**
 * The feed's preview player: joins a room's stream for the pager (preview, warm neighbours,
 * promotion to the room) over the RTC controller.
 */
class RoomUtils {
    @JvmField var roomId: String = ""
    @Volatile var previewRoomId: String? = null

    fun preload(room: RoomInfo, priority: Int, reason: String) {
        if (room.id == rtc().currentRoomId) return
        PlaybackClock.log("PRELOAD room=${room.id} priority=$priority reason=$reason")
        rtc().warm(room)
    }

    /** Fetches the room's cover ahead (runs on IO). */
    fun prefetch(room: RoomInfo, index: Int) {
        room.coverUrl?.let { AppContainer.cover(it) }
    }

    fun attach(room: RoomInfo, view: View?) {
        previewRoomId = room.id
        rtc().play(room, view)
    }

    fun bindFallback(room: RoomInfo, view: View, reason: String) {
        PlaybackClock.log("BIND_FALLBACK room=${room.id} reason=$reason")
        attach(room, view)
    }

    fun rejoin(room: RoomInfo, view: View?, force: Boolean) {
        if (force) rtc().leave(room.id)
        attach(room, view)
    }

    suspend fun awaitFirstFrame(room: RoomInfo, view: View?) {
        rtc().awaitFrame(room.id)
    }

    /** A warm stream of the settled room becomes the shown one. */
    fun ensureSettle(room: RoomInfo): Boolean {
        if (!rtc().isWarm(room.id)) return false
        PlaybackClock.promoteAt = android.os.SystemClock.elapsedRealtime()
        attach(room, null)
        return true
    }

    fun isPrepared(room: RoomInfo): Boolean = rtc().currentRoomId == room.id || rtc().isRoomJoined(room.id)

    /** The room's stream is the shown one and has its first frame. */
    fun isJoined(roomId: String): Boolean = rtc().currentRoomId == roomId && rtc().hasLiveStream(roomId)

    fun isRoomLive(roomId: String): Boolean = isStreamRendering(roomId)

    fun isPreview(roomId: String): Boolean = previewRoomId == roomId

    fun leaveRoom(room: RoomInfo) {
        if (previewRoomId == room.id) previewRoomId = null
        rtc().leave(room.id)
    }

    fun stopRtc() {
        previewRoomId = null
        roomId = ""
        rtc().leaveWarm()
    }

    fun exit() {
        previewRoomId = null
        rtc().reset()
    }

    fun cleanup() {
        rtc().leaveWarm()
    }

    fun releaseAll() {
        cleanup()
        exit()
        roomId = ""
    }

    companion object {
        private fun rtc(): LiveController = AppContainer.controller()

        /** The room's stream is the controller's current, joined one. */
        @JvmStatic
        fun isStreaming(room: RoomInfo): Boolean = rtc().let { it.currentRoomId == room.id && it.streaming && it.joined }

        @JvmStatic
        fun isWarm(room: RoomInfo): Boolean = rtc().isWarm(room.id)

        @JvmStatic
        fun isLiveStreamId(roomId: String): Boolean = roomId in rtc().roomPool

        @JvmStatic
        fun isLiveRoom(room: RoomInfo): Boolean = isLiveRoom(room.id)

        /** The room's stream has rendered a frame. */
        @JvmStatic
        fun isLiveRoom(roomId: String): Boolean = rtc().hasLiveStream(roomId)

        @JvmStatic
        fun isStreamRendering(roomId: String): Boolean = rtc().let { it.currentRoomId == roomId && it.isRenderable() }

        @JvmStatic
        fun resetRtc() {
            rtc().reset()
        }
    }
}
