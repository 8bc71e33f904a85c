package app.bridge

import app.chat.ChatSdk
import java.lang.ref.WeakReference
import android.app.Activity
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Job
import org.json.JSONObject
import slots.SlotHolder

/**
 * Request gate of the HTTP client (its own monitor): closed while the runtime is rebuilt
 * ([enabled] false) or the network is down (AppContainer.networkState offline). Waiting requests
 * join [pending]; [job] puts the bound client on the network once the gate opens.
 */
class RequestGate {
    @JvmField var enabled = true
    @JvmField var pending: Job? = null
    @JvmField var job: Job? = null

    /** Resumes the requests waiting on the gate (call under its lock); each checks the gate again. */
    fun flush() {
        (pending as CompletableJob?)?.complete()
        pending = null
    }

    /** Opens the gate again after the network validated; true when it was closed. */
    fun reopen(): Boolean = synchronized(this) {
        val network = AppContainer.networkState
        if (network.online) return false
        network.online = true
        flush()
        true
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

/**
 * Room and chat connections of the active runtime generation [activeId] (guarded by its own monitor):
 * the chat wrapper, the chat room connection, and the job that keeps that room joined.
 */
class ConnectionRegistry {
    @JvmField var activeId = 0L
    @JvmField var refreshPending = false
    @JvmField var cancelCount = 0L
    @JvmField var pendingJob: Job? = null
    @JvmField var chat: ChatSdk? = null
    @JvmField val room = RoomHolder(null)
    @JvmField val job = SlotHolder()

    fun roomFor(generation: Long): RoomHolder? = synchronized(this) { room.takeIf { generation == activeId } }

    fun chatFor(generation: Long): ChatSdk? = synchronized(this) { chat.takeIf { generation == activeId } }

    /** The chat lost its link while logged in. */
    fun needsReconnect(generation: Long): Boolean = chatFor(generation)?.state() == ChatSdk.State.reconnecting

    fun takeJob(generation: Long): Job? = synchronized(job) {
        (job.slot as Job?)?.takeIf { generation == activeId }?.also { job.slot = null }
    }
}

class RoomHolder(@JvmField var room: RoomInfo?)

/** A chat room connection: the IM user, app key, token and chat room it joins with, and their store. */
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

/** Per-room chat flags, by room key. */
class RoomFlags {
    private val polling = HashSet<Long>()
    private val reconnecting = HashSet<Long>()

    @Synchronized
    fun isPolling(roomKey: Long): Boolean = roomKey in polling

    @Synchronized
    fun setPolling(roomKey: Long, polling: Boolean) {
        if (polling) this.polling.add(roomKey) else this.polling.remove(roomKey)
    }

    @Synchronized
    fun setReconnecting(roomKey: Long, reconnecting: Boolean) {
        if (reconnecting) this.reconnecting.add(roomKey) else this.reconnecting.remove(roomKey)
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
