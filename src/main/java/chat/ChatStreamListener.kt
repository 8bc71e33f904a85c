package chat

/** Receives the chat stream's server-sent events: the event type and its data. */
fun interface ChatStreamListener {
    fun onEvent(type: String, data: String)
}
