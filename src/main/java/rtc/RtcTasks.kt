package rtc

import feedcore.FeedRtcCallback

enum class AccessType {
    APP_ACCESS,
}

/** Kind 3: preview on or off after a leave. */
class PreviewTask(private val controller: LiveController, private val resume: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        if (resume) controller.resumePreview() else controller.previewPaused = true
    }
}

/** Kind 1: mute the room's ticket audio. */
class AudioMuteTask(
    private val roomId: String,
    private val controller: LiveController,
    private val muted: Boolean,
    private val kind: Int,
) : Runnable {
    override fun run() {
        controller.setRoomMuted(roomId, muted)
    }
}

class AccessTask(
    private val controller: LiveController,
    private val type: AccessType,
    private val blocked: Boolean,
    private val roomId: String,
) : Runnable {
    override fun run() {
        controller.setAccessState(roomId, blocked)
        controller.updateLayout()
    }
}

/** Kind 5: resync the video surface order; kind 0: release on container teardown. */
class RtcCommand(private val kind: Int, private val controller: LiveController) : Runnable {
    override fun run() {
        if (kind == 5) {
            controller.updateLayout()
            if (controller.frameRendered) controller.onVideoResynced?.invoke(controller.remoteUid)
        } else {
            controller.reset()
            controller.activeView = null
            controller.container = null
        }
    }
}

/** Kind 1 on the controller: pause (true) or resume (false) in the background; kind 4 on a chat loop: foreground flag. */
class ToggleCommand(private val target: Any, private val flag: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> (target as LiveController).let {
                it.paused = flag
                it.updateLayout()
            }
            else -> (target as app.chat.ChatLoop).foreground = flag
        }
    }
}

/** Kind 1 delivers first frames, kind 0 stream states, to the feed callback (null clears). */
class RtcEventAdapter(
    private val controller: LiveController,
    private val callback: FeedRtcCallback?,
    private val kind: Int,
) {
    operator fun invoke(roomId: String) {
        callback?.invoke(roomId)
    }
}
