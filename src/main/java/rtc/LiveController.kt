/*
 * Keeps one primary stream and any number of warm streams as wanted state, and apply brings the
 * engine to that state. It joins each wanted channel not gated by the blocked or pending sets,
 * leaves every other engine channel, and sets views and mutes. Most setters change state and then
 * apply through onThread, while setRoomMuted, subscribe and resumePreview run on the calling
 * thread. Engine events come back through engineEvents, which maps each channel to its room with
 * channelRooms to update the joined and framed sets and the primary's flags.
 */
package rtc

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import app.bridge.AppContainer
import app.live.feed.RoomInfo
import feedcore.FeedRtcCallback
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The RTC controller: the joined channel and room, the video views bound to rooms, mute, mask and
 * access flags, and the first-frame, playback and stream callbacks. Its media engine is the
 * MediaEngine stand-in. State changes run on the controller's thread (the main looper); the
 * primary stream is the one the centre view or the room shows, warm streams are joined ahead.
 */
class LiveController(@JvmField val context: Context) {
    @JvmField var feedPagerEngineReuse = true
    @JvmField var rtcLogListener: ((String) -> Unit)? = null
    /**
     * Made by the first apply, with engineEvents as its listener; null before that.
     */
    @JvmField var engine: MediaEngine? = null

    @JvmField var roomId: String? = null
    @JvmField var currentRoomId: String? = null
    @JvmField var joinedRoomId: String? = null
    @JvmField var inRoom = false
    /**
     * Set by onJoined for the primary's channel. open also sets it when the new room's channel
     * already joined as a warm stream.
     */
    @JvmField var joined = false
    @JvmField var streaming = false
    @JvmField var isWarmed = false
    @JvmField var previewing = false
    /** Feed preview paused: a feed settle then only records the index. */
    @JvmField var previewPaused = false
    @JvmField var previewRoomId: String? = null
    @JvmField var remoteUid = 0
    @JvmField var videoReady = false
    @JvmField var remoteVisible = true
    @JvmField var awaitingFrame = false
    @JvmField var frameRendered = false
    @JvmField var restored = false
    /** In the background: remote audio is muted. */
    @JvmField var paused = false

    @JvmField var container: ViewGroup? = null
    @JvmField var overlay: View? = null
    @JvmField var textureView: TextureView? = null
    @JvmField var activeView: TextureView? = null
    /**
     * Rebuilt on each apply from the wanted streams: primary first, then warm ones in the order
     * they were added.
     */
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
    /** The 1v1 call's RTC events: every channel's, for the call screen's RtcCallbacks while a call is joined. */
    @JvmField var callEvents: MediaEngine.Listener? = null

    /** A room's stream: its channel credentials; owned when the room joined it (not a feed preview). */
    private class Stream(
        val roomId: String, val channel: String, val token: String, val uid: Int, val hostUid: Int,
        val appId: String, val owned: Boolean,
    )

    private val handler = Handler(Looper.getMainLooper())
    private var primary: Stream? = null
    /**
     * Streams joined ahead, keyed by room, in insertion order; play moves one into primary.
     */
    private val warm = LinkedHashMap<String, Stream>()
    private val joinedRooms = HashSet<String>()
    /**
     * Rooms with a rendered first frame that has not since been lost or left.
     */
    private val framedRooms = HashSet<String>()
    /**
     * Guarded by its own lock because setAccessState writes it from any thread.
     */
    private val blockedRooms = HashSet<String>()
    private val pendingRooms = HashSet<String>()
    private val maskedRooms = HashSet<String>()
    private val mutedRooms = HashSet<String>()
    private var remoteMuted = false
    /**
     * Callbacks from awaitFrame, run and removed when the room's first frame arrives.
     */
    private val frameWaiters = HashMap<String, MutableList<() -> Unit>>()
    /** Engine channel -> room. */
    private val channelRooms = HashMap<String, String>()

    private val engineEvents = object : MediaEngine.Listener {
        override fun onJoined(channel: String, uid: Int) {
            // Each event reaches callEvents first, even for channels with no room, so the call
            // screen sees it before the early returns below.
            callEvents?.onJoined(channel, uid)
            // A channel that apply has left no longer maps to a room, so its late events stop
            // here.
            val stream = streamOf(channel) ?: return
            joinedRooms.add(stream.roomId)
            if (stream === primary) {
                joined = true
                joinedRoomId = stream.roomId
                inRoom = stream.owned
            }
            log("RTC_JOINED room=${stream.roomId} channel=$channel uid=$uid")
        }

        override fun onFirstFrame(channel: String, hostUid: Int) {
            callEvents?.onFirstFrame(channel, hostUid)
            val stream = streamOf(channel) ?: return
            framedRooms.add(stream.roomId)
            // Waiters run for warm streams too, so awaitFrame returns for a room warmed ahead.
            frameWaiters.remove(stream.roomId)?.forEach { it() }
            if (stream !== primary) return
            videoReady = true
            frameRendered = true
            awaitingFrame = false
            log("RTC_FIRST_FRAME room=${stream.roomId} uid=$hostUid")
            events.onFirstFrame?.invoke(stream.roomId)
            firstFrameListener?.invoke(hostUid)
        }

        override fun onStreamLost(channel: String, hostUid: Int, reason: String) {
            callEvents?.onStreamLost(channel, hostUid, reason)
            val stream = streamOf(channel) ?: return
            framedRooms.remove(stream.roomId)
            if (stream !== primary) return
            frameRendered = false
            videoReady = false
            events.onStreamState?.invoke(stream.roomId)
            onStreamLost?.invoke(reason, hostUid)
        }

        override fun onJoinFailed(channel: String, message: String) {
            callEvents?.onJoinFailed(channel, message)
            // Reported when the channel maps to the primary, and also when neither the channel nor
            // a primary is known, since both sides are then null.
            if (streamOf(channel) !== primary) return
            log("RTC_JOIN_FAILED channel=$channel $message")
            onJoinFailed?.invoke(message)
        }
    }

    fun post(task: Runnable) {
        handler.post(task)
    }

    fun post(action: () -> Any?) {
        handler.post { action() }
    }

    /** Posts a message to the RTC log, on the controller's thread. */
    fun post(message: String) {
        handler.post { log(message) }
    }

    fun log(message: String) {
        rtcLogListener?.invoke(message)
    }

    /**
     * Built as owned on the calling thread and opened on the main one into the current activeView;
     * RtcCallbacks passes the channel as the room id as well.
     */
    fun joinChannel(uid: Int, hostUid: Int, roomId: String, channel: String, token: String, appId: String) {
        val stream = Stream(roomId, channel, token, uid, hostUid, appId, true)
        onThread {
            this.roomId = roomId
            open(stream, activeView)
        }
    }

    fun rejoinInPlace(uid: Int, hostUid: Int, roomId: String, token: String, channel: String, appId: String): Boolean {
        val current = primary
        // Only a primary with the same room and channel that has already joined can be swapped in
        // place; otherwise this returns false and nothing changes. The check reads state on the
        // calling thread.
        if (current == null || current.roomId != roomId || current.channel != channel || !joined) return false
        val stream = Stream(roomId, channel, token, uid, hostUid, appId, true)
        onThread {
            this.roomId = roomId
            primary = stream
            previewing = false
            // Follows joined, so a joined feed preview counts as in the room once its owned stream
            // replaces it.
            inRoom = joined
            apply()
        }
        return true
    }

    fun reset() {
        onThread {
            dropPrimary()
            warm.clear()
            roomId = null
            isWarmed = false
            apply()
        }
    }

    fun setVideoMasked(roomId: String, masked: Boolean) {
        onThread {
            if (masked) maskedRooms.add(roomId) else maskedRooms.remove(roomId)
            apply()
        }
    }

    /** Recorded at once; AccessTask applies it on the controller's thread. */
    fun setAccessState(roomId: String, blocked: Boolean) {
        synchronized(blockedRooms) { if (blocked) blockedRooms.add(roomId) else blockedRooms.remove(roomId) }
    }

    fun setRemoteMuted(muted: Boolean) {
        onThread {
            remoteMuted = muted
            apply()
        }
    }

    fun setRoomMuted(roomId: String, muted: Boolean) {
        if (muted) mutedRooms.add(roomId) else mutedRooms.remove(roomId)
        apply()
    }

    fun setVideoHidden(hidden: Boolean) {
        onThread {
            remoteVisible = !hidden
            container?.visibility = if (hidden) View.INVISIBLE else View.VISIBLE
        }
    }

    /** A feed preview of a room pending access is not joined until the mark is lifted. */
    fun setJoinPending(roomId: String, pending: Boolean) {
        onThread {
            if (pending) pendingRooms.add(roomId) else pendingRooms.remove(roomId)
            apply()
        }
    }

    fun setRestored(restored: Boolean) {
        this.restored = restored
    }

    /** The shown stream's channel is joined. */
    fun isActive(): Boolean = joined

    fun isActive(roomId: String): Boolean = joined && currentRoomId == roomId

    fun isRoomJoined(roomId: String): Boolean = roomId in joinedRooms

    /**
     * True for a wanted room whose channel has not joined yet; a gated room gives false because
     * apply does not join it. isGated is asked with owned false, so a pending mark counts even for
     * an owned primary.
     */
    fun isRoomPending(roomId: String): Boolean =
        (primary?.roomId == roomId || warm.containsKey(roomId)) && roomId !in joinedRooms && !isGated(roomId)

    fun isViewBound(roomId: String, view: TextureView): Boolean =
        primary?.roomId == roomId && activeView === view && roomId in joinedRooms

    fun isRenderable(): Boolean = frameRendered && remoteVisible

    fun hasLiveStream(roomId: String): Boolean = roomId in framedRooms

    fun hasSurface(): Boolean = textureView != null

    /**
     * False when there is no primary or when it is a feed preview.
     */
    fun ownsRoom(roomId: String): Boolean = primary?.let { it.owned && it.roomId == roomId } == true

    fun hostRoomId(): String? = primary?.takeIf { it.owned }?.roomId

    fun secondaryRoomId(): String? = warm.keys.firstOrNull()

    fun resumePreview() {
        previewPaused = false
        apply()
    }

    fun bindSurface(view: View?) {
        onThread {
            activeView = view as? TextureView
            apply()
        }
    }

    /**
     * Only records the view; RtcCallbacks.join calls joinChannel next, and its open hands the view
     * to the engine.
     */
    fun bindTexture(texture: TextureView) {
        activeView = texture
    }

    fun updateLayout() {
        onThread { apply() }
    }

    fun resumeRemoteFeed(texture: TextureView, uid: Int) {
        activeView = texture
        apply()
        // Reports playback at once only when a frame has already rendered; otherwise nothing is
        // reported here.
        if (frameRendered) onPlaybackReady?.invoke(uid, "cache")
    }

    fun setupRemoteFeed(texture: TextureView, uid: Int) {
        remoteUid = uid
        activeView = texture
        apply()
    }

    fun subscribe(uid: Int, video: Boolean) {
        remoteUid = uid
        awaitingFrame = video
        apply()
    }

    /** Makes the room's stream the primary one (a feed preview) shown in view; a warm stream is promoted. */
    fun play(room: RoomInfo, view: View?) {
        onThread {
            // Same room: only the view may change, joined and frame state stay, and onRoomChanged
            // does not fire.
            if (primary?.roomId == room.id) {
                if (view != null) activeView = view as? TextureView
                apply()
                return@onThread
            }
            // Taking the stream out of warm keeps its channel wanted as primary, so apply does not
            // leave it. A null view keeps the current one.
            val promoted = warm.remove(room.id)
            open(promoted ?: previewStream(room), (view as? TextureView) ?: activeView)
            isWarmed = promoted != null
            // A promoted room that already rendered gets no new first frame, so playback is
            // reported now with source warm.
            if (promoted != null && room.id in framedRooms) onPlaybackReady?.invoke(remoteUid, "warm")
        }
    }

    /** Joins the room's stream ahead, without a view. */
    fun warm(room: RoomInfo) {
        onThread {
            // A room that is already primary or warm stays as it is, so repeat calls do not
            // rebuild it.
            if (primary?.roomId == room.id || warm.containsKey(room.id)) return@onThread
            warm[room.id] = previewStream(room)
            apply()
        }
    }

    fun isWarm(roomId: String): Boolean = warm.containsKey(roomId)

    /** Leaves the room's stream, primary or warm. */
    fun leave(roomId: String) {
        onThread {
            warm.remove(roomId)
            if (primary?.roomId == roomId) dropPrimary()
            apply()
        }
    }

    fun leaveWarm() {
        onThread {
            warm.clear()
            apply()
        }
    }

    /** Suspends until the room's first frame renders. */
    suspend fun awaitFrame(roomId: String) {
        // Fast path on the calling thread. It is checked again on the main thread in case the
        // frame arrived meanwhile.
        if (hasLiveStream(roomId)) return
        suspendCancellableCoroutine { cont ->
            onThread {
                if (hasLiveStream(roomId)) cont.resume(Unit)
                else frameWaiters.getOrPut(roomId) { ArrayList() }.add { if (cont.isActive) cont.resume(Unit) }
            }
        }
    }

    /**
     * A host id that is not a number becomes uid 0. The stream is not owned, so it counts as a
     * feed preview.
     */
    private fun previewStream(room: RoomInfo): Stream = Stream(
        room.id, room.rtcChannel, room.rtcToken, room.rtcTokenUid, room.hostUserId.toIntOrNull() ?: 0,
        AppContainer.config?.appId.orEmpty(), false,
    )

    private fun open(stream: Stream, view: TextureView?) {
        // Compared by room only. Example: opening room r1 again with a new token keeps the joined
        // and frame flags. Opening r2, already joined as warm, sets joined at once from
        // joinedRooms.
        val changed = primary?.roomId != stream.roomId
        primary = stream
        if (changed) {
            clearPrimary()
            currentRoomId = stream.roomId
            joined = stream.roomId in joinedRooms
            if (joined) joinedRoomId = stream.roomId
        }
        streaming = true
        previewing = !stream.owned
        remoteUid = stream.hostUid
        activeView = view
        awaitingFrame = true
        apply()
        // Fired after apply, so the listener sees the engine already moved to the new room.
        if (changed) onRoomChanged?.invoke(stream.roomId)
    }

    private fun dropPrimary() {
        primary = null
        clearPrimary()
        currentRoomId = null
        streaming = false
        previewing = false
    }

    private fun clearPrimary() {
        joined = false
        joinedRoomId = null
        inRoom = false
        videoReady = false
        frameRendered = false
        awaitingFrame = false
    }

    /**
     * Blocked rooms are always gated, and pending ones only when not owned. A pending room is not
     * joined as a feed preview but stays joined as the owned primary.
     */
    private fun isGated(roomId: String, owned: Boolean = false): Boolean =
        synchronized(blockedRooms) { roomId in blockedRooms } || !owned && roomId in pendingRooms

    /** Brings the engine to the wanted streams: joins, leaves, views and mutes. */
    private fun apply() {
        val engine = engine ?: MediaEngine(engineEvents).also { engine = it }
        val wanted = LinkedHashMap<String, Stream>()
        // The primary goes in first, so on a channel shared with a warm stream putIfAbsent keeps
        // the primary.
        primary?.takeIf { !isGated(it.roomId, it.owned) }?.let { wanted[it.channel] = it }
        warm.values.filter { !isGated(it.roomId) }.forEach { wanted.putIfAbsent(it.channel, it) }
        // Leaves every engine channel that is not wanted. Example: with the engine on {a, b} and
        // wanted {b, c}, a is left, then b and c are joined below.
        for (channel in engine.channels() - wanted.keys) {
            engine.leave(channel)
            channelRooms.remove(channel)?.let { left ->
                joinedRooms.remove(left)
                framedRooms.remove(left)
                // A primary whose channel was left, for instance once it became gated, stays
                // primary but loses its joined and frame flags.
                if (left == primary?.roomId) clearPrimary()
            }
        }
        roomPool.clear()
        for (stream in wanted.values) {
            channelRooms[stream.channel] = stream.roomId
            roomPool.add(stream.roomId)
            // Issued for each wanted stream on every apply, including those already joined.
            engine.join(stream.channel, stream.token, stream.uid, stream.hostUid, stream.appId)
            val shown = stream === primary
            // Only the primary gets a view; warm streams join with none.
            engine.setView(stream.channel, if (shown) activeView else null)
            engine.muteVideo(stream.channel, stream.roomId in maskedRooms)
            // Audio is on only for the primary, and only when no global, background or per-room
            // mute applies.
            engine.muteAudio(stream.channel, !shown || remoteMuted || paused || stream.roomId in mutedRooms)
        }
    }

    private fun streamOf(channel: String): Stream? {
        val roomId = channelRooms[channel] ?: return null
        // The primary is returned only when room and channel both match; otherwise this gives the
        // room's warm stream, which may be null.
        return primary?.takeIf { it.roomId == roomId && it.channel == channel } ?: warm[roomId]
    }

    private fun onThread(block: () -> Unit) {
        // On the main thread the block runs inline, so the caller sees the change at once; from
        // any other thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
    }

    /** Remote video kept per room for a quick switch back: a room whose stream still renders. */
    inner class FeedCache {
        fun restore(roomId: String, texture: TextureView, force: Boolean): Boolean {
            // force binds the view even when no frame has rendered; the engine is not touched
            // until the next apply.
            if (!force && roomId !in framedRooms) return false
            activeView = texture
            return true
        }
    }

    inner class WarmPool {
        fun warmRoomIds(): List<String> = warm.keys.toList()
    }

    class RtcEvents {
        @JvmField var onFirstFrame: RtcEventAdapter? = null
        @JvmField var onStreamState: RtcEventAdapter? = null
    }
}
