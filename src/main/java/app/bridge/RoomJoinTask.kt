/*
 * Joins chat for a room payload after confirming that the account has not changed. When a live
 * room coordinator exists, the payload is simply handed to it. Otherwise the payload must match
 * the dispatcher's last params and a connected active room; only then is a room opened and chat
 * connected with the payload's im credentials. Every exception, including a failed account check,
 * is reported as code 1003.
 */
package app.bridge

import callback.ResultCallback

import org.json.JSONObject

suspend fun roomJoinTask(
    accountId: Long,
    dispatcher: BridgeDispatcher,
    params: JSONObject,
    callback: ResultCallback,
) {
    try {
        if (accountId != AppContainer.accountClient().accountId) {
            throw IllegalArgumentException("account changed")
        }
        val coordinator = AppContainer.liveRoomCoordinator
        if (coordinator != null) {
            coordinator.onRoomPayload(params)
        } else {
            val chatParams = dispatcher.lastParams ?: throw IllegalStateException("room session missing")
            // sameRoom is true only if roomId, sessionId and playbackSessionId are non-blank and
            // equal in both objects, and roomState's roomId matches. A null activeRoom makes it
            // false.
            val sameRoom = dispatcher.activeRoom?.let { connection ->
                AppContainer.isRoomConnected(connection) &&
                    listOf("roomId", "sessionId", "playbackSessionId").all { key ->
                        chatParams.optString(key) == params.optString(key) &&
                            !params.optString(key).isBlank()
                    } &&
                    AppContainer.roomState().roomId == params.optString("roomId")
            } == true
            if (!sameRoom) throw IllegalArgumentException("chat session changed")
            val im = params.getJSONObject("im")
            // require throws IllegalArgumentException on any blank field, and the catch reports
            // that as 1003.
            require(listOf("user_id", "token", "chatroom_id").all { key -> !im.optString(key).isBlank() })
            val connection = AppContainer.openRoom(params.getString("roomId"))
            dispatcher.activeRoom = connection
            AppContainer.connectChat(
                connection,
                chatParams.optString("imAppKey"),
                im.getString("user_id"),
                im.getString("token"),
                im.getInt("expire_at"),
                im.getString("chatroom_id"),
                StreamMatchCheck(dispatcher, chatParams, params, accountId),
            )
        }
        callback.complete(0, "success", null)
    } catch (e: Exception) {
        callback.complete(1003, e.message ?: "chat connection unavailable", null)
    }
}
