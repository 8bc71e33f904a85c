package rtc

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Stand-in for the RTC media engine under LiveController (a renderer: joining RTC channels and
 * decoding remote video are not rebuilt here). It keeps the channels joined, the view each one
 * renders into and its mute states, and reports on the main thread what an engine would: joined,
 * the host's first frame once a joined channel has a view and unmuted video, the stream lost when
 * that video is muted or its view taken away, and a failed join for a channel without credentials.
 */
class MediaEngine(private val listener: Listener) {
    interface Listener {
        fun onJoined(channel: String, uid: Int)
        fun onFirstFrame(channel: String, hostUid: Int)
        fun onStreamLost(channel: String, hostUid: Int, reason: String)
        fun onJoinFailed(channel: String, message: String)
    }

    private class Channel(var token: String, var hostUid: Int) {
        var joined = false
        var view: View? = null
        var videoMuted = false
        var audioMuted = false
        var rendering = false
    }

    private val main = Handler(Looper.getMainLooper())
    private val channels = LinkedHashMap<String, Channel>()

    /** Joins the channel; one already joined (or joining) renews its token in place. */
    fun join(channel: String, token: String, uid: Int, hostUid: Int, appId: String) {
        if (channels[channel]?.token == token) return
        if (appId.isBlank() || channel.isBlank() || token.isBlank()) {
            main.post { listener.onJoinFailed(channel, "appId, channel and token required") }
            return
        }
        channels[channel]?.let {
            it.token = token
            it.hostUid = hostUid
            return
        }
        val state = Channel(token, hostUid)
        channels[channel] = state
        main.post {
            if (channels[channel] !== state) return@post
            state.joined = true
            listener.onJoined(channel, uid)
            render(channel, state)
        }
    }

    fun leave(channel: String) {
        channels.remove(channel)
    }

    fun channels(): Set<String> = channels.keys.toSet()

    /** Renders the channel's remote video into view; null stops rendering. */
    fun setView(channel: String, view: View?) {
        val state = channels[channel] ?: return
        if (state.view === view) return
        state.view = view
        if (view == null) stop(channel, state, "view_removed") else render(channel, state)
    }

    fun muteVideo(channel: String, muted: Boolean) {
        val state = channels[channel] ?: return
        state.videoMuted = muted
        if (muted) stop(channel, state, "muted") else render(channel, state)
    }

    fun muteAudio(channel: String, muted: Boolean) {
        channels[channel]?.audioMuted = muted
    }

    /** Channels joined without a view. */
    fun warmCount(): Int = channels.values.count { it.view == null }

    private fun render(channel: String, state: Channel) {
        if (!state.joined || state.view == null || state.videoMuted || state.rendering) return
        state.rendering = true
        main.post { if (channels[channel] === state && state.rendering) listener.onFirstFrame(channel, state.hostUid) }
    }

    private fun stop(channel: String, state: Channel, reason: String) {
        if (!state.rendering) return
        state.rendering = false
        main.post { listener.onStreamLost(channel, state.hostUid, reason) }
    }
}
