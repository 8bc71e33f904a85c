package app.sync

import api.ApiException
import api.RequestHandle
import chat.ChatStreamListener
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import stream.ChatStreamJob
import transfer.VersionInfo

/**
 * The private chat stream of one account session (chat_subscribe, chat_stop, live_connectChat); used
 * as a monitor. [epoch] is the account's generation (ApiRepository.accountId, the same count as
 * ChatService.sessionEpoch); [active] while it is the current account's.
 */
class ChatStreamState(@JvmField val epoch: Long) {
    @JvmField var active = true
    @JvmField var job: ChatStreamJob? = null

    /** Stops the running stream if it is [streamId] (whichever it is for null). */
    fun stop(streamId: String?) {
        val running = synchronized(this) {
            job?.takeIf { streamId == null || it.streamId == streamId }?.also { job = null }
        }
        running?.handle?.cancel()
    }

    fun accountSession(): JSONObject = JSONObject().put("accountSessionId", epoch.toString())
}

/** Opens the account's private chat stream over the API (server-sent chat events). */
class ChatService(@JvmField val sessionEpoch: Long, private val stream: ChatStreamState, private val repository: ApiRepository) {
    /** Blocks until the stream ends (chat_stop cancels the job's handle); each event goes to onEvent(type, json). */
    fun openPrivateChatStream(streamId: String, afterMessage: String, versionInfo: VersionInfo, onEvent: (Any?, Any?) -> Any?) {
        val handle = synchronized(stream) { stream.job?.takeIf { it.streamId == streamId }?.handle } ?: RequestHandle()
        val token = runBlocking { repository.fetchToken(null) } ?: throw ApiException(1002, 401, repository.loginError ?: "login unavailable")
        repository.client.streamChat(token, afterMessage, handle, versionInfo, ChatStreamListener { type, data -> onEvent(type, data) })
    }
}

/** The credentials a room connection was joined with. */
class CredentialStore(
    @JvmField val uid: String,
    @JvmField val appId: String,
    @JvmField val token: String,
    @JvmField val channel: String,
) {
    fun matches(uid: String, appId: String, token: String, channel: String): Boolean =
        this.uid == uid && this.appId == appId && this.token == token && this.channel == channel
}

class ChatCredentials(
    @JvmField val uid: String,
    @JvmField val appId: String,
    @JvmField val token: String,
    @JvmField val channel: String,
)
