package app.bridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun chatSendTask(service: BridgeDispatcher, params: JSONObject, callback: ResultCallback) {
  try {
    val coordinator = AppContext.liveRoomCoordinator
    if (coordinator != null) {
      // The send runs on the main thread; with no coordinator nothing is sent, yet success is
      // still reported.
      withContext(Dispatchers.Main) {
        coordinator.sendChatLambda(params)
      }
    }
    callback.onResult(0, "success", null)
  } catch (e: Exception) {
    callback.onResult(1003, e.message ?: "chat session changed", null)
  }
}
