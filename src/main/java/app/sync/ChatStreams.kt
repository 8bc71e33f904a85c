package app.sync

import org.json.JSONObject
import stream.ChatStreamJob
import transfer.ResponseSink

/**
 * The account's private chat stream (chat_subscribe, chat_stop, live_connectChat); used as a
 * monitor. epoch counts account sessions (the same count as ChatService.sessionEpoch).
 */
class ChatStreamState {
    @JvmField var epoch = 0L
    @JvmField var active = false
    @JvmField var job: ChatStreamJob? = null

    fun stop(streamId: String?): Unit = TODO("issue 12: stop the stream (all streams for null)")

    fun accountSession(): JSONObject = TODO("issue 12: the account session (accountSessionId)")
}

/** Opens the account's private chat stream over the API (server-sent chat events). */
class ChatService {
    @JvmField var sessionEpoch = 0L

    /** Blocks until the stream ends; each event goes to onEvent(type, json). */
    fun openPrivateChatStream(streamId: String, afterMessage: String, sink: ResponseSink, onEvent: (Any?, Any?) -> Any?): Unit =
        TODO("issue 12: stream the chat events of streamId from afterMessage")
}

/** The RTC credentials a room connection was joined with. */
class CredentialStore(@JvmField val appId: String, @JvmField val token: String, @JvmField val channel: String) {
    fun matches(uid: String, appId: String, token: String, channel: String): Boolean =
        TODO("issue 6: whether these credentials are the stored ones")
}

class ChatCredentials(
    @JvmField val uid: String,
    @JvmField val appId: String,
    @JvmField val token: String,
    @JvmField val channel: String,
)
