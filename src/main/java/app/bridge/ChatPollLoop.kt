package app.bridge

import kotlinx.coroutines.delay

suspend fun chatPollLoop(
  initial: Boolean,
  roomKey: Long,
  chatRoom: SessionInfo,
  pollTarget: ChatSdk
) {
  var attempt = 0
  if (!initial) {
    delay(AppContext.retryDelayMs(attempt))
    attempt += 1
  }
  // Rechecked after the first delay, since the active room or chat setting may have changed while
  // waiting.
  if (!AppContext.roomFlags.isPolling(roomKey) || !AppContext.chatEnabled || roomKey != AppContext.activeRoomKey.get()) {
    return
  }
  var result = AppContext.pollChat(
    chatRoom = chatRoom,
    chatSdk = pollTarget,
    eventId = AppContext.pollSequence.incrementAndGet()
  )
  while (true) {
    if (roomKey != AppContext.activeRoomKey.get()) {
      break
    }
    val resultOk = result.ok
    // A null ok means no answer, so retry with a growing delay; false turns polling off and stops.
    if (resultOk == null) {
      val failureAttempt = attempt
      attempt += 1
      delay(AppContext.retryDelayMs(failureAttempt))
    } else if (!resultOk) {
      AppContext.roomFlags.setPolling(roomKey, false)
      break
    } else {
      // Polling stays on only while the result is not finished.
      AppContext.roomFlags.setPolling(roomKey, !result.finished)
      if (result.finished) {
        break
      }
      val successAttempt = attempt
      attempt += 1
      delay(AppContext.retryDelayMs(successAttempt))
    }
    if (
      !AppContext.roomFlags.isPolling(roomKey) ||
      !AppContext.chatEnabled ||
      roomKey != AppContext.activeRoomKey.get()
    ) {
      break
    }
    result = AppContext.pollChat(
      chatRoom = chatRoom,
      chatSdk = pollTarget,
      eventId = AppContext.pollSequence.incrementAndGet()
    )
  }
}
