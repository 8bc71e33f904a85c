package app.bridge

import callback.ResultCallback

import api.ApiException
import api.RequestHandle
import app.live.coord.FeedState
import app.live.coord.LiveRoomCoordinator
import app.live.coord.RoomSession
import app.live.feed.FeedContext
import app.live.feed.RoomInfo
import bridge.ActionCallback
import call.CallMedia
import call.CallSession
import com.zb.live.sdk.onevone.OnevoneCallActivity
import java.io.File
import java.net.URLConnection
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import transfer.VersionInfo

// Tasks BridgeDispatcher launches (Dispatchers.IO or Main) or posts; each completes its callback.

/** http_request: runs httpRequestTask. */
class HttpRequestTask(
    private val dispatcher: BridgeDispatcher,
    private val callback: ResultCallback,
    private val params: JSONObject,
    private val versionInfo: VersionInfo,
    private val handle: RequestHandle,
    private val requestId: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        httpRequestTask(dispatcher, callback, params, versionInfo, handle, requestId)
}

/** live_syncChatSession: runs chatSendTask. */
class ChatSendTask(
    private val dispatcher: BridgeDispatcher,
    private val params: JSONObject,
    private val callback: ResultCallback,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = chatSendTask(dispatcher, params, callback)
}

/** live_connectChat: runs roomJoinTask for the account epoch read at dispatch. */
class ConnectChatTask(
    private val epoch: Long,
    private val dispatcher: BridgeDispatcher,
    private val params: JSONObject,
    private val callback: ResultCallback,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = roomJoinTask(epoch, dispatcher, params, callback)
}

/** live_joinRoom when already in that room: answers success without joining again. */
class JoinRoomTask(
    private val callback: ResultCallback,
    private val snapshot: FeedState,
    private val dispatcher: BridgeDispatcher,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        callback.complete(0, "success", JSONObject().put("roomId", snapshot.roomId))
    }
}

/**
 * live_joinRoom's IM login and chat room join for this join's room session while it stays the
 * dispatcher's activeRoom; blank IM credentials are fetched from the account store. It never replies.
 */
class ImLoginTask(
    private val params: JSONObject,
    private val imToken: String,
    private val imUserId: String,
    private val dispatcher: BridgeDispatcher,
    private val room: RoomSession,
    private val imAppKey: String,
    private val imChannel: String,
    private val roomKey: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        if (dispatcher.activeRoom !== room) return
        AppContainer.joinIm(room, imAppKey, imUserId, imToken, 0, imChannel) { dispatcher.activeRoom === room }
    }
}

/** im_connectExisting: reconnects IM with the stored session and replies with the IM state. */
class ConnectExistingTask(
    private val dispatcher: BridgeDispatcher,
    completion: Continuation<*>?,
    private val callback: ResultCallback,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val session = AppContainer.currentSession
        val chatSdk = AppContainer.imState.chatSdk
        if (session == null || chatSdk == null) {
            callback.complete(500, "IM is not initialized", null)
            return
        }
        AppContainer.reconnectChat(session.generation, session, chatSdk, true)
        callback.complete(0, "success", JSONObject(AppContainer.imStateLabel(chatSdk.state())))
    }
}

/** media_upload: uploads the file for the purpose and replies with its URL. */
class MediaUploadTask(
    private val path: String,
    private val callback: ResultCallback,
    private val purpose: String,
    private val dispatcher: BridgeDispatcher,
    private val versionInfo: VersionInfo,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val file = File(path)
            if (!file.isFile) return callback.complete(400, "file not found", null)
            val repository = AppContainer.accountClient()
            if (repository.fetchToken(null).isNullOrBlank()) {
                return callback.complete(1002, repository.loginError ?: "login unavailable", null)
            }
            val type = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
            // The upload's data: its id, url, name, size, content type and purpose.
            callback.complete(0, "success", repository.client.uploadFile(file, purpose, type, versionInfo))
        } catch (e: Exception) {
            callback.complete((e as? ApiException)?.code ?: 500, e.message ?: "upload failed", null)
        }
    }
}

/** auth_codeLogin: the code login request; the account store keeps the tokens. */
class CodeLoginTask(
    private val dispatcher: BridgeDispatcher,
    private val callback: ResultCallback,
    private val body: JSONObject,
    private val versionInfo: VersionInfo,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val reply = AppContainer.accountClient().codeLogin(body, versionInfo)
            val code = reply.optInt("code", -1)
            if (code != 0) return callback.complete(code, reply.optString("message", "login failed"), null)
            callback.complete(0, "success", accountSession(true))
        } catch (e: Exception) {
            callback.complete((e as? ApiException)?.code ?: 500, e.message ?: "login failed", null)
        }
    }
}

/** auth_getSession: replies with the account session. */
class AuthStatusTask(
    private val dispatcher: BridgeDispatcher,
    completion: Continuation<*>?,
    private val callback: ResultCallback,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A session is signed in (as the host user) when there is none.
        val token = AppContainer.accountClient().fetchToken(null)
        callback.complete(0, "success", accountSession(token != null))
    }
}

/** call_start (Main): prepares the call session and opens OnevoneCallActivity. */
class CallStartTask(
    private val dispatcher: BridgeDispatcher,
    private val params: JSONObject,
    private val callback: ResultCallback,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // One call at a time: a call starting or shown refuses another.
        if (OnevoneCallActivity.callInProgress || OnevoneCallActivity.activeActivity.get()?.isDestroyed == false) {
            callback.complete(409, "call_in_progress", null)
            return
        }
        OnevoneCallActivity.callInProgress = true
        // The call screen needs a signed-in account: one is signed in first when there is none.
        val repository = AppContainer.accountClient()
        val token = withContext(Dispatchers.IO) { repository.fetchToken(null) }
        // call_cancelStart cleared the flag meanwhile.
        if (!OnevoneCallActivity.callInProgress) return callback.complete(-1, "call_cancelled", null)
        if (token == null) {
            OnevoneCallActivity.callInProgress = false
            return callback.complete(401, repository.loginError ?: "login unavailable", null)
        }
        val anchorId = params.optString("anchorId")
        val kind = params.optString("kind")
        val presentation = params.optJSONObject("presentation") ?: JSONObject()
        OnevoneCallActivity.pendingSession = CallSession(null, anchorId, kind, CallMedia.player, CallMedia.recorder, presentation)
        // Started from the activity in front, else from the application as a new task.
        val activity = AppContainer.currentActivity?.get()
        val context = activity ?: AppContainer.appContext!!
        val intent = android.content.Intent(context, OnevoneCallActivity::class.java).putExtra("anchorId", anchorId)
            .putExtra("kind", kind).putExtra("presentation", presentation.toString())
        if (activity == null) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        callback.complete(0, "ok", null)
    }
}

/** call_cancelStart (Main): cancels a starting call. */
class CallCancelTask(private val callback: ResultCallback, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A start still waiting gives up; a session not yet taken by its screen is let go, and stays
        // handed over so that its screen finishes at once.
        OnevoneCallActivity.callInProgress = false
        OnevoneCallActivity.pendingSession?.release()
        callback.complete(0, "ok", null)
    }
}

/** chat_pickMedia (Main): the container's media picker for the mime filter. */
class PickerOpenCoroutine(
    private val dispatcher: BridgeDispatcher,
    private val callback: ResultCallback,
    private val mime: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val picker = AppContainer.systemCapability().mediaPicker
        // The picked file is answered as user_pickImage answers its image.
        if (picker == null) callback.complete(500, "picker unavailable", null) else picker(mime, BridgeCallback(callback, 0, dispatcher))
    }
}

/** live_seamlessEnter: applies the pool if given, resolves the room and enters it, then replies. */
class SeamlessEnterTask(
    private val roomId: String,
    private val coordinator: LiveRoomCoordinator,
    private val feedContext: FeedContext?,
    private val rooms: ArrayList<RoomInfo>?,
    private val page: Int,
    private val hasMore: Boolean,
    private val preferCurrentPool: Boolean,
    private val maxLookupPages: Int,
    private val callback: ResultCallback,
) : ActionCallback {
    override fun invoke() {
        AppContainer.scope.launch(Dispatchers.Main) {
            val feed = coordinator.feedController
            // The page's pool replaces the feed's, unless the current pool is preferred and holds the room.
            if (rooms != null && feedContext != null && !(preferCurrentPool && feed.findRoomById(roomId) != null)) {
                feed.applyRoomPool(rooms, roomId, feedContext, false, page, hasMore)
            }
            // A blank room id enters the feed's current room; another is looked up, up to maxLookupPages more pages.
            val room = if (roomId.isBlank()) feed.getCurrentRoom() else feed.resolveRoom(roomId, maxLookupPages, feedContext ?: feed.feedMode)
            if (room == null) return@launch callback.complete(404, "room not found", null)
            feed.selectRoomById(room.id)
            coordinator.enterRoom(room, false, false)
            callback.complete(0, "success", JSONObject().put("roomId", room.id))
        }
    }
}

/** pay_openH5 (kind 1) and customer_openH5 (kind 0) on the main looper. */
class BridgeOpenTask(
    private val dispatcher: BridgeDispatcher,
    private val url: String,
    private val callback: ResultCallback,
    private val kind: Int,
) : Runnable {
    override fun run() {
        if (kind == 1) {
            AppContainer.systemCapability().payOpener(url)
        } else {
            // Started from the activity in front, else from the application as a new task.
            val activity = AppContainer.currentActivity?.get()
            val context = activity ?: AppContainer.appContext!!
            val intent = android.content.Intent(context, com.zb.live.sdk.CustomerServiceActivity::class.java)
                .putExtra(com.zb.live.sdk.CustomerServiceActivity.EXTRA_URL, url)
            if (activity == null) intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }
        callback.complete(0, "success", null)
    }
}

/** The answer of the container to live_prepareSecondary (kind 0) and the room entry events (kind 1). */
class PresentationResultCallback(private val callback: ResultCallback, private val kind: Int) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        val data = JSONObject().put("accepted", accepted)
        // A refused room entry event fails as one with no entry to act on; a secondary page answers either way.
        if (kind == 1 && !accepted) callback.complete(-1, "room_entry_unavailable", data) else callback.complete(0, "success", data)
    }
}

/** The account session the page gets: its accountSessionId (live_connectChat's accountId) and the signed-in user. */
private fun accountSession(loggedIn: Boolean): JSONObject {
    val store = AppContainer.requireAuthStore()
    return AppContainer.chatStream().accountSession().put("loggedIn", loggedIn).put("userId", store.recoveredUserId)
        .put("nickname", store.loginNickname)
}
