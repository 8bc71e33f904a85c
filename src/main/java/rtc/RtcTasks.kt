package rtc

import feedcore.FeedRtcCallback

enum class AccessType {
    APP_ACCESS,
}

/** Kind 3: preview on or off after a leave. */
class PreviewTask(private val controller: LiveController, private val resume: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        TODO("issue 9: resume or stop the preview")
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
        TODO("issue 9: mute or unmute the room's audio")
    }
}

class AccessTask(
    private val controller: LiveController,
    private val type: AccessType,
    private val blocked: Boolean,
    private val roomId: String,
) : Runnable {
    override fun run() {
        TODO("issue 9: apply the access state")
    }
}

/** Kind 5: resync the video surface order; kind 0: release on container teardown. */
class RtcCommand(private val kind: Int, private val controller: LiveController) : Runnable {
    override fun run() {
        TODO("issue 9: kind 5 resyncs the video layer, kind 0 releases")
    }
}

/** Kind 1 on the controller: pause (true) or resume (false) in the background; kind 4 on a chat loop: foreground flag. */
class ToggleCommand(private val target: Any, private val flag: Boolean, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            1 -> TODO("issue 9: pause or resume RTC for the background")
            else -> (target as app.chat.ChatLoop).foreground = flag
        }
    }
}

/** Kind 1 delivers first frames, kind 0 stream states, to the feed callback (null clears). */
class RtcEventAdapter(
    private val controller: LiveController,
    private val callback: FeedRtcCallback?,
    private val kind: Int,
)
