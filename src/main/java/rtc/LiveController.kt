package rtc

import android.content.Context
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import feedcore.FeedRtcCallback

/**
 * The RTC controller: the joined channel and room, the video views bound to rooms, mute, mask and
 * access flags, and the first-frame, playback and stream callbacks. Its media engine is the
 * MediaEngine stand-in.
 */
class LiveController(@JvmField val context: Context) {
    @JvmField var feedPagerEngineReuse = true
    @JvmField var rtcLogListener: ((String) -> Unit)? = null
    @JvmField var engine: MediaEngine? = null

    @JvmField var roomId: String? = null
    @JvmField var currentRoomId: String? = null
    @JvmField var joinedRoomId: String? = null
    @JvmField var inRoom = false
    @JvmField var joined = false
    @JvmField var streaming = false
    @JvmField var isWarmed = false
    @JvmField var previewing = false
    /** Feed preview paused: a feed settle then only records the index. */
    @JvmField var preview = false
    @JvmField var previewRoomId: String? = null
    @JvmField var remoteUid = 0
    @JvmField var videoReady = false
    @JvmField var remoteVisible = false
    @JvmField var awaitingFrame = false
    @JvmField var frameRendered = false

    @JvmField var container: ViewGroup? = null
    @JvmField var overlay: View? = null
    @JvmField var textureView: TextureView? = null
    @JvmField var activeView: TextureView? = null
    @JvmField val roomPool = LinkedHashSet<String>()
    @JvmField val feedCache = FeedCache()
    @JvmField val warmPool = WarmPool()
    @JvmField val events = RtcEvents()

    @JvmField var onRoomChanged: FeedRtcCallback? = null
    @JvmField var firstFrameListener: ((Any?) -> Any?)? = null
    @JvmField var onPlaybackReady: ((Any?, Any?) -> Any?)? = null
    @JvmField var onVideoResynced: ((Any?) -> Any?)? = null
    @JvmField var onStreamLost: ((Any?, Any?) -> Any?)? = null
    @JvmField var onJoinFailed: ((Any?) -> Any?)? = null

    fun post(task: Runnable) {
        TODO("issue 9: run the task on the controller's thread")
    }

    fun post(action: () -> Any?) {
        TODO("issue 9: run the action on the controller's thread")
    }

    fun post(message: String) {
        TODO("issue 13: forward a call page message to the RTC side")
    }

    fun log(message: String) {
        rtcLogListener?.invoke(message)
    }

    fun joinChannel(uid: Int, hostUid: Int, roomId: String, channel: String, token: String, appId: String) {
        TODO("issue 9: join the RTC channel of the room")
    }

    fun rejoinInPlace(uid: Int, hostUid: Int, roomId: String, token: String, channel: String, appId: String): Boolean {
        TODO("issue 9: rejoin the channel without leaving; true when done in place")
    }

    fun reset() {
        TODO("issue 9: leave the channel and clear the room state")
    }

    fun setVideoMasked(roomId: String, masked: Boolean) {
        TODO("issue 9: mask the room's video")
    }

    fun setAccessState(roomId: String, blocked: Boolean) {
        TODO("issue 9: record the room's access state")
    }

    fun setRemoteMuted(muted: Boolean) {
        TODO("issue 9: mute the remote audio")
    }

    fun setVideoHidden(hidden: Boolean) {
        TODO("issue 9: hide or show the video layer")
    }

    fun setJoinPending(roomId: String, pending: Boolean) {
        TODO("issue 9: mark the room's join as pending access")
    }

    fun setRestored(restored: Boolean) {
        TODO("issue 9: mark the recommend feed restored")
    }

    fun isActive(): Boolean {
        TODO("issue 9: whether the controller is active")
    }

    fun isActive(roomId: String): Boolean {
        TODO("issue 9: whether the room is the active one")
    }

    fun isRoomJoined(roomId: String): Boolean {
        TODO("issue 9: whether the room's channel is joined")
    }

    fun isRoomPending(roomId: String): Boolean {
        TODO("issue 9: whether the room's join is under way")
    }

    fun isViewBound(roomId: String, view: TextureView): Boolean {
        TODO("issue 9: whether the view shows the room")
    }

    fun isRenderable(): Boolean {
        TODO("issue 9: whether the remote video renders")
    }

    fun hasLiveStream(roomId: String): Boolean {
        TODO("issue 9: whether the room's stream is live")
    }

    fun hasSurface(): Boolean = textureView != null

    fun ownsRoom(roomId: String): Boolean {
        TODO("issue 9: whether RTC is owned by the room")
    }

    fun hostRoomId(): String? {
        TODO("issue 9: the room of the host stream")
    }

    fun sessionId(): String? {
        TODO("issue 9: the secondary (warm) session's room")
    }

    fun resumePreview() {
        TODO("issue 9: resume the feed preview")
    }

    fun bindSurface(view: View?) {
        TODO("issue 9: bind the video to the view")
    }

    fun bindTexture(texture: TextureView) {
        TODO("issue 9: bind the remote video to the texture")
    }

    fun updateLayout() {
        TODO("issue 9: lay the video views out again")
    }

    fun resumeRemoteFeed(texture: TextureView, uid: Int) {
        TODO("issue 9: resume the cached remote video")
    }

    fun setupRemoteFeed(texture: TextureView, uid: Int) {
        TODO("issue 9: set up the remote video")
    }

    fun subscribe(uid: Int, video: Boolean) {
        TODO("issue 9: subscribe to the remote user")
    }

    /** Remote video views kept per room for a quick switch back. */
    class FeedCache {
        fun restore(roomId: String, texture: TextureView, force: Boolean): Boolean {
            TODO("issue 9: restore the room's cached video into the texture")
        }
    }

    class WarmPool {
        fun warmRoomIds(): List<String> {
            TODO("issue 9: the rooms kept warm")
        }
    }

    class RtcEvents {
        @JvmField var onFirstFrame: RtcEventAdapter? = null
        @JvmField var onStreamState: RtcEventAdapter? = null
    }
}
