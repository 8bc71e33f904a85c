/*
 * Calls reconnectRoom until it returns true, waiting retryDelayMs between tries and stopping once
 * the room is no longer active.
 */
package app.bridge

import kotlinx.coroutines.delay

suspend fun chatKeepAliveLoop(initial: Boolean, connection: RoomInfo) {
  var attempt = 0
  if (!initial) {
    delay(AppContainer.retryDelayMs(attempt))
    attempt += 1
  }
  if (!AppContainer.isRoomActive(connection)) {
    return
  }
  var stopped = AppContainer.reconnectRoom(connection)
  while (!stopped) {
    // Keeps the index from before the increment, so a non-initial call uses delay indices 1, 2 and
    // so on here.
    val loopAttempt = attempt
    attempt += 1
    delay(AppContainer.retryDelayMs(loopAttempt))
    if (!AppContainer.isRoomActive(connection)) {
      return
    }
    stopped = AppContainer.reconnectRoom(connection)
  }
}
