/*
 * Polls chat for one room, tagging each poll with a fresh pollSequence id, until the room stops
 * being active, chat is disabled, the polling flag is cleared, or a poll finishes or fails. The
 * roomFlags polling flag is shared state: this loop clears it on a false result and otherwise sets
 * it from result.finished.
 */
package app.bridge

import app.chat.ChatSdk
import kotlinx.coroutines.delay

suspend fun chatPollLoop(
  initial: Boolean,
  roomKey: Long,
  chatSession: SessionInfo,
  chatSdk: ChatSdk
) {
  var attempt = 0
  if (!initial) {
    delay(AppContainer.retryDelayMs(attempt))
    attempt += 1
  }
  if (!AppContainer.roomFlags.isPolling(roomKey) || !AppContainer.chatEnabled || roomKey != AppContainer.activeRoomKey.get()) {
    return
  }
  var result = AppContainer.pollChat(
    chatSession = chatSession,
    chatSdk = chatSdk,
    eventId = AppContainer.pollSequence.incrementAndGet()
  )
  while (true) {
    if (roomKey != AppContainer.activeRoomKey.get()) {
      break
    }
    val resultOk = result.ok
    // A null ok means the poll gave no verdict, so the loop waits and retries without changing the
    // polling flag.
    if (resultOk == null) {
      val failureAttempt = attempt
      attempt += 1
      delay(AppContainer.retryDelayMs(failureAttempt))
    } else if (!resultOk) {
      AppContainer.roomFlags.setPolling(roomKey, false)
      break
    } else {
      AppContainer.roomFlags.setPolling(roomKey, !result.finished)
      if (result.finished) {
        break
      }
      val successAttempt = attempt
      attempt += 1
      delay(AppContainer.retryDelayMs(successAttempt))
    }
    if (
      !AppContainer.roomFlags.isPolling(roomKey) ||
      !AppContainer.chatEnabled ||
      roomKey != AppContainer.activeRoomKey.get()
    ) {
      break
    }
    result = AppContainer.pollChat(
      chatSession = chatSession,
      chatSdk = chatSdk,
      eventId = AppContainer.pollSequence.incrementAndGet()
    )
  }
}
