package app.bridge

import kotlinx.coroutines.delay

suspend fun chatKeepAliveLoop(initial: Boolean, connection: RoomInfo) {
  var attempt = 0
  if (!initial) {
    delay(AppContext.retryDelayMs(attempt))
    attempt += 1
  }
  if (!AppContext.isRoomActive(connection)) {
    return
  }
  var stopped = AppContext.reconnectRoom(connection)
  // Reconnecting repeats with growing delays until reconnectRoom reports stopped or the room stops
  // being active.
  while (!stopped) {
    val loopAttempt = attempt
    attempt += 1
    delay(AppContext.retryDelayMs(loopAttempt))
    if (!AppContext.isRoomActive(connection)) {
      return
    }
    stopped = AppContext.reconnectRoom(connection)
  }
}
