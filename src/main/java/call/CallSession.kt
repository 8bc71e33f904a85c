package call

import android.Manifest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import app.bridge.AppContainer
import com.zb.live.sdk.onevone.OnevoneCallActivity
import fenreno.FenreNoHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.RtcCallbacks
import logging.AppLog
import org.json.JSONObject
import java.util.concurrent.CancellationException

/**
 * A 1v1 call: its state machine over the RTC controller and the server (start, connect, control,
 * refresh, hang up) and the state the call page reads. Phases: idle until the permissions are
 * granted, connecting (ringing) until the RTC channel is joined and the server connects the call,
 * active, ended. A session prepared by call_start has no screen until [reattach].
 */
class CallSession(
    private var activity: OnevoneCallActivity?,
    @JvmField val anchorId: String,
    @JvmField val kind: String,
    private val player: (AudioManager, Boolean) -> Unit,
    private val recorder: (AudioManager, Boolean) -> Unit,
    private val presentation: JSONObject,
) {
    @JvmField var started = false
    @JvmField var ended = false
    @JvmField var uiHandler: ((CallSession) -> Any?)? = null
    @JvmField var lifecycleHandler: ((JSONObject) -> Any?)? = null
    private var rtcCallbacks: RtcCallbacks? = null
    private var phase = "idle"
    private var callId: String? = null
    private var message = ""
    private var muted = false
    private var camera = true
    private var speaker = false
    private var peerPresent = false
    private var peerCameraOff = false

    /** Attaches a handed-over session to the call screen now shown, which asks for the call's permissions. */
    fun reattach() {
        activity = OnevoneCallActivity.activeActivity.get()
        val permissions = if (kind == "video") {
            arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        } else {
            arrayOf(Manifest.permission.RECORD_AUDIO)
        }
        activity?.permissionLauncher?.launch(permissions)
    }

    /** Starts the call (the permissions are granted): at the server, then in the RTC channel it gives. */
    fun start() {
        if (started || ended) return
        started = true
        phase = "connecting"
        rtcCallbacks = uiHandler?.invoke(this) as RtcCallbacks?
        publish()
        val body = JSONObject().put("anchor_id", anchorId).put("kind", kind).put("presentation", presentation)
        send("POST", "/call/api/v1/calls", body) { data ->
            callId = data.optString("call_id")
            // Hung up while the server started it: the server's call ends too.
            if (ended) return@send send("POST", "/call/api/v1/calls/$callId/hangup", JSONObject().put("reason", message)) {}
            val channel = data.optString("rtc_channel")
            rtcCallbacks?.join(data.optInt("rtc_uid"), data.optInt("peer_uid"), channel, data.optString("rtc_token"), AppContainer.config().appId)
        }
    }

    /** Releases the session: a call still running is hung up; the screen's handlers and the audio settings are let go. */
    fun release() {
        uiHandler = null
        lifecycleHandler = null
        end("", true)
        val audio = activity?.getSystemService(AudioManager::class.java)
        if (started && audio != null) {
            recorder(audio, false)
            player(audio, false)
        }
        activity = null
    }

    /** Ends the call with the reason (blank when the user hung up) and closes the screen. */
    fun hangUp(reason: String) {
        end(reason, true)
        activity?.finish()
    }

    fun sendEvent(event: String, data: Map<String, Any?>) {
        activity?.run { bridge.emitEvent(event, data) }
    }

    fun isConnected(): Boolean = phase == "active" && !ended

    /** mute (the microphone), camera (the local video) or speaker (else the earpiece). */
    fun setControl(control: String, value: Boolean) {
        val audio = activity?.getSystemService(AudioManager::class.java)
        when (control) {
            "mute" -> {
                muted = value
                if (audio != null) recorder(audio, value)
            }
            "camera" -> camera = value
            "speaker" -> {
                speaker = value
                if (audio != null) player(audio, value)
            }
            else -> throw IllegalArgumentException("unknown control: $control")
        }
        publish()
        callId?.let { send("POST", "/call/api/v1/calls/$it/control", JSONObject().put("control", control).put("value", value)) {} }
    }

    /** Reads the call from the server: one the other side ended ends here too. */
    fun refresh() {
        val id = callId ?: return publish()
        send("GET", "/call/api/v1/calls/$id", null) { data ->
            if (data.optString("state") == "ended") end(data.optString("reason").ifBlank { "通话已结束" }, false) else publish()
        }
    }

    fun currentState(): JSONObject = JSONObject().put("phase", phase).put("ending", ended).put("kind", kind)
        .put("anchorId", anchorId).put("callId", callId).put("message", message).put("muted", muted)
        .put("camera", camera).put("speaker", speaker).put("peerPresent", peerPresent)
        .put("peerCameraOff", peerCameraOff).put("presentation", presentation)

    /** The RTC channel is joined (the server then connects the call) or the connection is lost. */
    fun connection(connected: Boolean) {
        if (ended) return
        if (!connected) {
            phase = "connecting"
            return publish()
        }
        send("POST", "/call/api/v1/calls/$callId/connect", null) {
            if (ended) return@send
            phase = "active"
            publish()
        }
    }

    fun peer(present: Boolean) {
        peerPresent = present
        if (!ended) publish()
    }

    /** The call failed: it ends, and the page shows the message until it is closed. */
    fun fail(message: String) = end(message, true)

    fun traceRtc(event: String, data: Map<*, *>) {
        AppLog.debug("CallSession", "rtc $event $data call=$callId")
    }

    fun peerCameraOff(off: Boolean) {
        peerCameraOff = off
        if (!ended) publish()
    }

    private fun end(message: String, atServer: Boolean) {
        if (ended) return
        ended = true
        phase = "ended"
        this.message = message
        rtcCallbacks?.leave()
        if (atServer) callId?.let { send("POST", "/call/api/v1/calls/$it/hangup", JSONObject().put("reason", message)) {} }
        publish()
    }

    private fun publish() {
        lifecycleHandler?.invoke(currentState())
    }

    /** A call request on IO; [then] takes the reply's data on the main thread. A failure fails the call. */
    private fun send(method: String, path: String, body: JSONObject?, then: (JSONObject) -> Unit) {
        AppContainer.scope.launch(Dispatchers.Main) {
            try {
                val repository = AppContainer.accountClient()
                then(withContext(Dispatchers.IO) { FenreNoHandler.unwrapResponse(repository.request(method, path, null, body)) })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail(e.message ?: "通话请求失败")
            }
        }
    }
}

/** The call's audio: the player plays on the speaker (else the earpiece), the recorder's microphone is muted or not. */
object CallMedia {
    @JvmField val player: (AudioManager, Boolean) -> Unit = { audio, on -> audio.isSpeakerphoneOn = on }
    @JvmField val recorder: (AudioManager, Boolean) -> Unit = { audio, muted -> audio.isMicrophoneMute = muted }
}

/**
 * The call's ringtone and heartbeat loop, driven by the call phase: it rings while the call connects
 * and the screen is in front; the loop refreshes the call from the server while it is active.
 */
class Heartbeat(
    private val onTick: HeartbeatCallback,
    private val onSound: HeartbeatCallback,
    private val onError: (Exception) -> Unit,
) {
    @JvmField var finished = false
    @JvmField var active = true
    @JvmField val loop = Loop()
    private var phase = ""
    private var ending = false
    private val handler = Handler(Looper.getMainLooper())
    private val ring: Runnable = object : Runnable {
        override fun run() {
            try {
                onSound()
            } catch (e: Exception) {
                return onError(e)
            }
            handler.postDelayed(this, RING_MS)
        }
    }

    fun refresh() {
        handler.removeCallbacks(ring)
        if (!finished && active && !ending && phase == "connecting") handler.post(ring)
    }

    fun update(phase: String, ending: Boolean) {
        if (phase == this.phase && ending == this.ending) return
        this.phase = phase
        this.ending = ending
        loop.refresh()
        refresh()
    }

    inner class Loop {
        @JvmField var stopped = false
        @JvmField var active = true
        private val tick: Runnable = object : Runnable {
            override fun run() {
                onTick()
                handler.postDelayed(this, TICK_MS)
            }
        }

        fun refresh() {
            handler.removeCallbacks(tick)
            if (!stopped && active && !ending && phase == "active") handler.postDelayed(tick, TICK_MS)
        }
    }

    private companion object {
        const val RING_MS = 3_000L
        const val TICK_MS = 10_000L
    }
}

/** Kind 0: heartbeat tick (the call refreshed from the server), kind 1: one ring of the call screen. */
class HeartbeatCallback(private val activity: OnevoneCallActivity, private val kind: Int) : () -> Unit {
    override fun invoke() {
        if (kind == 0) activity.session.refresh() else activity.soundHelper.ring()
    }
}
