/*
 * Wraps the chat client so that client calls, token renewal, joins and leaves are posted to the
 * single-threaded ChatLoop, and client callbacks come back as ChatFrames posted through that loop
 * to onFrame. onFrame handles disconnects, token expiry and kicks itself and passes every other
 * frame to messageObservers. The connection state lives in a StateFlow; setState also pushes it to
 * connectionObservers and to the one page listener, and settled() waits on it. A join is the
 * loop's single pendingRequest, which a newer join, a successful login, a disconnect or the join's
 * timeout ends so that its callback runs.
 */
package app.chat

import android.content.Context
import app.bridge.AppContainer
import app.bridge.DeferredAction
import app.connect.ChatConnector
import app.dispatch.TaskRunner
import app.frame.FrameEvent
import app.sink.EventTarget
import chatsdk.InitCallback
import chatsdk.RenewTokenListener
import chatsdk.SdkHolder
import chatsdk.TokenResultCallback
import io.agora.ChatRoomChangeListener
import io.agora.ConnectionListener
import io.agora.MessageListener
import io.agora.chat.ChatClient
import io.agora.chat.ChatMessage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import logging.AppLog
import org.json.JSONObject
import rtc.ToggleCommand

/**
 * The SDK's wrapper of the Agora Chat client: one per runtime, its event loop, the listeners the
 * runtime installs and the login/room state. Every client call runs on [loop].
 */
class ChatSdk(@JvmField val context: Context) {
    /**
     * The connection states setState moves through: login sets connecting, then connected on code
     * 0 or idle otherwise, and a disconnect turns connected into reconnecting; settled() treats
     * connected and terminal as final.
     */
    enum class State {
        idle,
        connecting,
        connected,
        reconnecting,
        terminal,
    }

    @JvmField val initialized = AtomicBoolean(false)
    @JvmField val loop = ChatLoop()
    /**
     * Runs on the same loop as the client calls; init's wrapped callback sets its started flag
     * when the result code is 0.
     */
    @JvmField val holder = SdkHolder(loop)
    /**
     * listen() fills these fields, and each listener checks that it is still the one in its field,
     * so setting a field to null or to a new listener silences the old one without removing it
     * from the client.
     */
    @JvmField var messageListener: MessageListener? = null
    @JvmField var connectionListener: ConnectionListener? = null
    @JvmField var groupEventListener: Any? = null
    @JvmField var tokenListener: (() -> Unit)? = null
    @JvmField var presenceListener: Any? = null
    /**
     * Get every frame type onFrame does not handle itself, so incoming chat messages end here.
     */
    @JvmField val messageObservers = Observers<EventTarget>()
    /**
     * Called synchronously by setState on whichever thread changed the state, before the page
     * listener.
     */
    @JvmField val connectionObservers = Observers<(State) -> Unit>()

    /** The user logged in, its token, and the chat room joined. */
    @Volatile @JvmField var userId: String? = null
    @Volatile @JvmField var token: String? = null
    /**
     * Set only when a join's callback gets 0; cleared by leave of the same room, by leftRoom and
     * by a kick for this room.
     */
    @Volatile @JvmField var roomId: String? = null
    /**
     * Starts idle; state() reads it directly and settled() suspends on it.
     */
    private val states = MutableStateFlow(State.idle)
    /**
     * Volatile because the page sets it while setState may read it on the loop thread or the
     * caller's thread.
     */
    @Volatile private var listener: ((State) -> Unit)? = null

    init {
        // ChatLoop.dispatch delivers frames to source.target, so every dispatched frame ends in
        // onFrame.
        loop.source.target = EventTarget(::onFrame)
    }

    fun state(): State = states.value

    /** Suspends until the connection is settled: connected, or given up. */
    suspend fun settled(): State = states.first { it == State.connected || it == State.terminal }

    fun setForeground(foreground: Boolean) {
        // Posted so that the foreground change is ordered with the client calls already queued on
        // the loop.
        loop.post(ToggleCommand(loop, foreground, 4))
    }

    /** The IM state listener (the page's im_state emitter); null detaches it. */
    fun setListener(listener: ((State) -> Unit)?) {
        // One listener at a time: a new one replaces the old, and null stops the im_state updates.
        this.listener = listener
    }

    fun init(appKey: String, callback: InitCallback) {
        // Runs on the caller's thread; code 0 marks the holder started before the caller's
        // callback sees the result.
        TaskRunner(holder, InitCallback { code ->
            if (code == 0) holder.started.set(true)
            callback.onResult(code)
        }, appKey, this).run()
    }

    fun login(userId: String, token: String, callback: (Int) -> Unit) {
        // Set on the caller's thread before the login is queued, so a settled() caller waits from
        // this point.
        setState(State.connecting)
        loop.post(Runnable {
            // On success the new user and token replace the old ones, and leftRoom forgets the
            // room joined under the previous login and ends a join still pending.
            ChatClient.getInstance().login(userId, token, RenewTokenListener { code ->
                if (code == 0) {
                    this.userId = userId
                    this.token = token
                    leftRoom()
                }
                // A failed login goes back to idle rather than terminal, so a settled() caller
                // keeps waiting after it.
                setState(if (code == 0) State.connected else State.idle)
                callback(code)
            })
        })
    }

    fun renewToken(token: String, callback: (Int) -> Unit) {
        loop.post(Runnable {
            // The stored token changes only when the renewal reports 0; on failure the old one
            // stays.
            DeferredAction(token, holder, TokenResultCallback { code ->
                if (code == 0) this.token = token
                callback(code)
            }, this).invoke()
        })
    }

    /** Joins [roomId], out of the room joined before; [callback] gets 0, the error code, or -2 after [timeoutMs]. */
    fun join(roomId: String, timeoutMs: Long, callback: (Int) -> Unit) {
        loop.post(Runnable {
            // A different room is left first; a second join of the same room leaves nothing. The
            // leave is itself posted, so it runs after this task.
            this.roomId?.takeIf { it != roomId }?.let { leave(it) }
            // Only one join is pending: the earlier one gets -2, and it is cleared first so that
            // ChatConnector's identity check ignores its real result when that arrives.
            loop.pendingRequest?.let { former ->
                loop.pendingRequest = null
                loop.finish(former, -2)
            }
            val request = ChatRequest(loop.sequence) { code ->
                if (code == 0) this.roomId = roomId
                callback(code)
            }
            // Must be set before submit, which reads pendingRequest and does nothing when it is
            // null.
            loop.pendingRequest = request
            ChatConnector(loop).submit(ChatJoinTask(roomId, loop))
            loop.post(Runnable { DeferredAction(loop, 3, request).invoke() }, timeoutMs)
        })
    }

    fun leave(roomId: String) {
        loop.post(Runnable {
            ChatClient.getInstance().chatroomManager().leaveChatRoom(roomId)
            // Cleared only if still that room: while in A, join(B) queues leave(A), which clears A
            // because B is stored only when its join reports 0.
            if (this.roomId == roomId) this.roomId = null
        })
    }

    fun send(roomId: String, body: String, callback: (Int) -> Unit) {
        loop.post(Runnable { ChatClient.getInstance().chatManager().sendMessage(ChatMessage(roomId, body), RenewTokenListener(callback)) })
    }

    /** Registers this wrapper's listeners with the chat client; ones LiveSDK dropped stay deaf. */
    fun listen() {
        val client = ChatClient.getInstance()
        messageListener = object : MessageListener {
            override fun onMessageReceived(messages: List<ChatMessage>) {
                if (messageListener !== this) return
                // Each message body is read as a JSON object, with the sender and the target room
                // added as from and roomId.
                messages.forEach { post(ChatFrame("message", JSONObject(it.body).put("from", it.from).put("roomId", it.to))) }
            }
        }.also { client.chatManager().addMessageListener(it) }
        connectionListener = object : ConnectionListener {
            override fun onDisconnected(code: Int) {
                if (connectionListener === this) post(ChatFrame("disconnected", JSONObject().put("code", code)))
            }

            override fun onTokenExpired() {
                if (connectionListener === this) post(ChatFrame("token_expired", JSONObject()))
            }
        }.also { client.addConnectionListener(it) }
        groupEventListener = object : ChatRoomChangeListener {
            override fun onRemovedFromChatRoom(reason: Int, roomId: String, roomName: String?, participant: String?) {
                if (groupEventListener === this) post(ChatFrame("removed", JSONObject().put("reason", reason).put("roomId", roomId)))
            }
        }.also { client.chatroomManager().addChatRoomChangeListener(it) }
    }

    private fun post(frame: ChatFrame) {
        // Client callbacks arrive off the loop; posting queues each frame behind the client calls
        // already on the loop.
        loop.post(Runnable { DeferredAction(loop, 2, frame).invoke() })
    }

    private fun onFrame(event: FrameEvent) {
        when (event.type) {
            "disconnected" -> {
                leftRoom()
                // Only connected turns into reconnecting; a disconnect while connecting or idle
                // leaves the state as it is.
                if (state() == State.connected) setState(State.reconnecting)
            }
            "token_expired" -> tokenListener?.invoke()
            // Removed from the joined chat room (a kick): the active room goes back to the feed.
            "removed" -> {
                val data = event.data as JSONObject
                // A kick from a room other than the current one, such as one left after a switch,
                // is ignored.
                if (data.getString("roomId") != roomId) return
                roomId = null
                // The coordinator is called on the main thread with the kick reason from the
                // frame.
                AppContainer.scope.launch(Dispatchers.Main) { AppContainer.liveRoomCoordinator?.onKicked(data.getInt("reason")) }
            }
            else -> messageObservers.forEach { it.deliver(event) }
        }
    }

    /** Out of the chat room (a new login, a lost link): a join still in flight fails with -2. */
    private fun leftRoom() {
        roomId = null
        loop.pendingRequest?.let { DeferredAction(loop, 3, it).invoke() }
    }

    private fun setState(state: State) {
        // The StateFlow changes first, so state() and settled() waiters already see the new value
        // when the observers run.
        states.value = state
        connectionObservers.forEach { it(state) }
        listener?.invoke(state)
    }

    class Observers<T> {
        /**
         * Copy-on-write: forEach walks a snapshot, so an add or reset during a callback does not
         * disturb that pass; the same observer added twice is called twice.
         */
        private val observers = CopyOnWriteArrayList<T>()

        fun add(observer: T) {
            observers.add(observer)
        }

        fun forEach(action: (T) -> Unit) = observers.forEach(action)

        fun reset() {
            observers.clear()
        }
    }

    companion object {
        private const val TAG = "ChatSdk"

        /**
         * Gates only logInfo; logError always logs.
         */
        @JvmField var debugLogging = false
        @JvmField var currentAppKey: String? = null
        @JvmField val lock = Any()

        @JvmStatic
        fun logInfo(message: String) {
            if (debugLogging) AppLog.info(TAG, message)
        }

        @JvmStatic
        fun logError(message: String, error: Throwable) {
            AppLog.error(TAG, message, error)
        }
    }
}
