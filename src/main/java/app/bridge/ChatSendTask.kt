/*
 * Asks the live room coordinator, if one exists, to sync the chat session on the main thread, then
 * reports success; any exception is reported as code 1003.
 */
package app.bridge

import callback.ResultCallback

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun chatSendTask(dispatcher: BridgeDispatcher, params: JSONObject, callback: ResultCallback) {
  try {
    val coordinator = AppContainer.liveRoomCoordinator
    if (coordinator != null) {
      withContext(Dispatchers.Main) {
        coordinator.syncChatSession(params)
      }
    }
    callback.complete(0, "success", null)
  } catch (e: Exception) {
    callback.complete(1003, e.message ?: "chat session changed", null)
  }
}
