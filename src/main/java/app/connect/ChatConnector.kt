package app.connect

import app.chat.ChatJoinTask

class ChatConnector(@JvmField val loop: Any) {
    fun submit(task: ChatJoinTask) {
        TODO("issue 6: run the chat room join")
    }
}
