package call

import com.zb.live.sdk.onevone.OnevoneCallActivity
import live.RtcCallbacks
import org.json.JSONObject

/**
 * A 1v1 call: its state machine over the RTC controller and the server (start, connect, control,
 * refresh, hang up) and the state the call page reads.
 */
class CallSession(
    private val activity: OnevoneCallActivity,
    @JvmField val anchorId: String,
    @JvmField val kind: String,
    private val player: Any?,
    private val recorder: Any?,
    private val presentation: JSONObject,
) {
    @JvmField var started = false
    @JvmField var ended = false
    @JvmField var uiHandler: ((CallSession) -> Any?)? = null
    @JvmField var lifecycleHandler: ((JSONObject) -> Any?)? = null
    private var rtcCallbacks: RtcCallbacks? = null

    fun reattach(): Unit = TODO("issue 13: attach a handed-over session to this screen")

    fun release(): Unit = TODO("issue 13: release the session")

    fun hangUp(reason: String): Unit = TODO("issue 13: hang up with the reason")

    fun sendEvent(event: String, data: Map<String, Any?>): Unit = TODO("issue 13: send an event to the call page")

    fun isConnected(): Boolean = TODO("issue 13: whether the call is connected")

    fun setControl(control: String, value: Boolean): Unit = TODO("issue 13: mute, camera or speaker")

    fun refresh(): Unit = TODO("issue 13: refresh the call state from the server")

    fun currentState(): JSONObject = TODO("issue 13: the state for the call page")

    fun connection(connected: Boolean): Unit = TODO("issue 13: the RTC connection changed")

    fun peer(present: Boolean): Unit = TODO("issue 13: the peer joined or left")

    fun fail(message: String): Unit = TODO("issue 13: the call failed")

    fun traceRtc(event: String, data: Map<*, *>): Unit = TODO("issue 13: trace an RTC event")

    fun peerCameraOff(off: Boolean): Unit = TODO("issue 13: the peer's camera turned off or on")
}

/** The call's media: the ringtone player and the recorder. */
object CallMedia {
    // TODO(issue 13): the player and recorder the call session uses.
    @JvmField val player: Any? = null
    @JvmField val recorder: Any? = null
}

/** The call's ringtone and heartbeat loop, driven by the call phase. */
class Heartbeat(
    private val onTick: HeartbeatCallback,
    private val onSound: HeartbeatCallback,
    private val onError: (Exception) -> Unit,
) {
    @JvmField var finished = false
    @JvmField var active = true
    @JvmField val loop = Loop()

    fun refresh(): Unit = TODO("issue 13: start or stop the ringtone for the state")

    fun update(phase: String, ending: Boolean): Unit = TODO("issue 13: follow the call phase")

    class Loop {
        @JvmField var stopped = false
        @JvmField var active = true

        fun refresh(): Unit = TODO("issue 13: start or stop the heartbeat loop")
    }
}

/** Kind 0: heartbeat tick, kind 1: ringtone step of the call screen. */
class HeartbeatCallback(private val activity: OnevoneCallActivity, private val kind: Int) : () -> Unit {
    override fun invoke(): Unit = TODO("issue 13: heartbeat kind $kind")
}
