package app.bridge

import app.chat.ChatSdk
import java.lang.ref.WeakReference
import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Job
import org.json.JSONObject

/** Request gate of the HTTP client: closed while the runtime is rebuilt or the network is down. */
class RequestGate {
    @JvmField var enabled = true
    @JvmField var pending: Job? = null
    @JvmField var job: Job? = null

    fun flush() {
        TODO("issue 10: resume the requests waiting on the gate")
    }

    /** Opens the gate again after the network validated; true when it was closed. */
    fun reopen(): Boolean {
        TODO("issue 10: reopen the gate")
    }
}

/** IM state of the runtime generation (guarded by its own monitor). */
class ImState {
    @JvmField var generation = 0L
    @JvmField var chatSdk: ChatSdk? = null
    @JvmField var loggedIn = false
    @JvmField var loggedInUserId: String? = null
    @JvmField var lastLoginAtMs = Long.MIN_VALUE
    @JvmField var loginJob: Job? = null
    @JvmField var joinJob: Job? = null
    @JvmField var syncJob: Job? = null
    @JvmField var reconnectJob: Job? = null
    @JvmField var reconnecting = false
    @JvmField var loginEpoch = 0L
    @JvmField var joinEpoch = 0L
    @JvmField var syncEpoch = 0L
    @JvmField var reconnectEpoch = 0L
    @JvmField var listenerEpoch = 0L
    @JvmField var tokenEpoch = 0L
}

/** Room and chat connections of each runtime generation (guarded by its own monitor). */
class ConnectionRegistry {
    @JvmField var activeId = 0L
    @JvmField var refreshPending = false
    @JvmField var cancelCount = 0L
    @JvmField var pendingJob: Job? = null

    fun roomFor(generation: Long): RoomHolder? {
        TODO("issue 6: the room connection of the generation")
    }

    fun chatFor(generation: Long): ChatSdk? {
        TODO("issue 6: the chat connection of the generation")
    }

    fun needsReconnect(generation: Long): Boolean {
        TODO("issue 6: whether the chat of the generation must reconnect")
    }

    fun takeJob(generation: Long): Job? {
        TODO("issue 6: take the running chat job of the generation")
    }
}

class RoomHolder(@JvmField var room: RoomInfo?)

/** An RTC/IM room connection: its join credentials and config. */
class RoomInfo(
    @JvmField val uid: String,
    @JvmField val appId: String,
    @JvmField val token: String,
    @JvmField val channel: String,
    @JvmField val config: RoomConfig,
)

class RoomConfig(@JvmField val credentials: app.sync.CredentialStore)

class RoomState(@JvmField var roomId: String?)

class ChatRoomState(@JvmField var currentChannel: String?, @JvmField var connected: Boolean)

class AgoraConfig(@JvmField val uid: String, @JvmField val appId: String)

class PollResult(@JvmField val ok: Boolean?, @JvmField val finished: Boolean)

/** Per-room chat flags. */
class RoomFlags {
    fun isPolling(roomKey: Long): Boolean {
        TODO("issue 6: whether the room chat is polled")
    }

    fun setPolling(roomKey: Long, polling: Boolean) {
        TODO("issue 6: mark the room chat polled or not")
    }

    fun setReconnecting(roomKey: Long, reconnecting: Boolean) {
        TODO("issue 6: mark the room chat reconnecting or not")
    }
}

/** The activity (or container fragment) in front; CallUiHandler starts screens from it. */
class ContainerRegistry {
    fun register(owner: Any, foreground: Boolean) {
        val activity = owner as? Activity ?: (owner as? Fragment)?.activity ?: return
        AppContainer.currentActivity = WeakReference(activity)
    }

    fun unregister(owner: Any) {
        val activity = owner as? Activity ?: (owner as? Fragment)?.activity
        if (AppContainer.currentActivity?.get() === activity) AppContainer.currentActivity = null
    }
}

/** The runtime's settings the page is told about, taken from the installed config on refresh. */
class RuntimeSettings {
    @Volatile
    private var values = JSONObject()

    suspend fun refresh(reason: String?) {
        val config = AppContainer.config()
        values = JSONObject()
            .put("appId", config.appId)
            .put("hostUid", config.hostUid)
            .put("debuggable", config.debuggable)
            .put("seamlessEnter", config.seamlessEnter)
    }

    /** A copy: callers add their own keys to it. */
    fun toJson(): JSONObject = JSONObject(values.toString())
}

class DeviceInfo(@JvmField val deviceId: String)
