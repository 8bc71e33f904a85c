package app.chat

import app.bridge.DeferredAction
import app.frame.FrameEvent
import app.source.EventSource
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * The chat wrapper's event loop, one thread: frames in order, one pending request at a time. Frames
 * go to [source]'s target.
 */
class ChatLoop {
    @JvmField var sequence = 0L
    @JvmField var pendingRequest: ChatRequest? = null
    @Volatile @JvmField var closed = false
    @Volatile @JvmField var foreground = true
    @JvmField val source = EventSource(null)
    private val executor = Executors.newSingleThreadScheduledExecutor { Thread(it, "ChatLoop").apply { isDaemon = true } }

    /** Runs [task] on the loop after [delayMs]; dropped once the loop is closed. */
    @JvmOverloads
    fun post(task: Runnable, delayMs: Long = 0L) {
        if (!closed) executor.schedule(task, delayMs, TimeUnit.MILLISECONDS)
    }

    fun finish(request: ChatRequest, code: Int) {
        request.callback?.invoke(code)
    }

    companion object {
        @JvmStatic
        fun dispatch(loop: ChatLoop, frame: ChatFrame) {
            loop.source.target?.deliver(FrameEvent(frame.type, frame.payload))
        }
    }
}

/** Kind 3: after the network returns, the pending request fails at once so that its caller retries. */
class ChatLoopTask(private val loop: ChatLoop, private val kind: Int) : Runnable {
    override fun run() {
        loop.pendingRequest?.let { DeferredAction(loop, 3, it).invoke() }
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
