package app.connect

import app.bridge.DeferredAction
import app.chat.ChatJoinTask
import app.chat.ChatLoop
import app.join.JoinRoomListener

class ChatConnector(@JvmField val loop: ChatLoop) {
    /** Joins the task's chat room; the result completes the loop's pending request while it is still that one. */
    fun submit(task: ChatJoinTask) {
        val loop = task.loop
        val request = loop.pendingRequest ?: return
        DeferredAction(task.roomId, null, JoinRoomListener { code ->
            loop.post(Runnable {
                if (loop.pendingRequest === request) {
                    loop.pendingRequest = null
                    loop.finish(request, code)
                }
            })
        }).invoke()
    }
}
