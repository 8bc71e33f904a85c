package live

import android.view.TextureView
import com.zb.live.sdk.onevone.OnevoneCallActivity
import rtc.LiveController
import rtc.MediaEngine

/**
 * The RTC side of a 1v1 call: joins the call's channel through the controller, the peer shown in
 * the remote view, and hands the channel's events to its CallSession through the bound references.
 * (The local preview is the media engine's; its stand-in renders none.)
 */
class RtcCallbacks(
    private val activity: OnevoneCallActivity,
    private val controller: LiveController,
    private val remoteView: TextureView,
    private val localView: TextureView,
    private val onConnection: (Any?) -> Any?,
    private val onPeer: (Any?) -> Any?,
    private val onRefresh: () -> Any?,
    private val onFail: (Any?) -> Any?,
    private val onTrace: (Any?, Any?) -> Any?,
    private val onPeerCameraOff: (Any?) -> Any?,
) : MediaEngine.Listener {
    private var channel = ""

    fun join(uid: Int, peerUid: Int, channel: String, token: String, appId: String) {
        this.channel = channel
        controller.callEvents = this
        controller.bindTexture(remoteView)
        controller.joinChannel(uid, peerUid, channel, channel, token, appId)
    }

    fun leave() {
        if (controller.callEvents === this) controller.callEvents = null
        if (channel.isNotEmpty()) controller.leave(channel)
    }

    override fun onJoined(channel: String, uid: Int) {
        if (channel != this.channel) return
        onTrace("joined", mapOf("uid" to uid))
        onConnection(true)
    }

    override fun onFirstFrame(channel: String, hostUid: Int) {
        if (channel != this.channel) return
        onTrace("first_frame", mapOf("uid" to hostUid))
        onPeerCameraOff(false)
        onPeer(true)
    }

    override fun onStreamLost(channel: String, hostUid: Int, reason: String) {
        if (channel != this.channel) return
        onTrace("stream_lost", mapOf("uid" to hostUid, "reason" to reason))
        // Muted video is the peer's camera turned off; otherwise the peer is gone, and the server
        // tells whether the call still runs.
        if (reason == "muted") {
            onPeerCameraOff(true)
        } else {
            onPeer(false)
            onRefresh()
        }
    }

    override fun onJoinFailed(channel: String, message: String) {
        if (channel != this.channel) return
        onTrace("join_failed", mapOf("message" to message))
        onFail(message)
    }
}
