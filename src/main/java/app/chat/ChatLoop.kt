package app.chat

import org.json.JSONObject

/** The chat wrapper's event loop: frames in order, one pending request at a time. */
class ChatLoop {
    @JvmField var sequence = 0L
    @JvmField var pendingRequest: ChatRequest? = null
    @JvmField var closed = false

    fun post(task: Runnable) {
        TODO("issue 6: run the task on the chat loop")
    }

    fun finish(request: ChatRequest, code: Int) {
        TODO("issue 6: complete the request with the code")
    }

    companion object {
        @JvmStatic
        fun dispatch(loop: ChatLoop, frame: ChatFrame) {
            TODO("issue 6: handle one chat frame")
        }
    }
}

/** Kind 3: resume the loop after the network returns. */
class ChatLoopTask(private val loop: ChatLoop, private val kind: Int) : Runnable {
    override fun run() {
        TODO("issue 6: resume the chat loop")
    }
}

class ChatJoinTask(@JvmField val roomId: String, @JvmField val loop: ChatLoop)

class ChatFrame(@JvmField val type: String, @JvmField val payload: JSONObject)

class ChatRequest(@JvmField val id: Long, @JvmField val callback: ((Int) -> Unit)?)

/** The chat block of an enter session. */
class ChatInfo(val status: String)

object ChatInfoParser {
    @JvmStatic
    fun parse(json: JSONObject?): ChatInfo? = json?.let { ChatInfo(it.optString("status")) }
}
