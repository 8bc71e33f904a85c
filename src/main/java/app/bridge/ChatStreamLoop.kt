/*
 * Fetches chat credentials under chatMutex and retries with delays until the listener applies
 * them, the SDK state is named terminal, or the room stops being active.
 */
package app.bridge

import app.chat.ChatSdk
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

suspend fun chatStreamLoop(roomKey: Long, session: SessionInfo, chatSdk: ChatSdk) {
  var attempt = 0
  while (true) {
    if (roomKey != AppContainer.activeRoomKey.get()) {
      break
    }
    if (chatSdk.state().name == "terminal") {
      break
    }
    val shouldStop = AppContainer.chatMutex.withLock {
      val result = session.client.fetchCredentials()
      // The active room may have changed during the fetch; returning false skips the attach, and
      // the check at the top of the next pass then exits.
      if (roomKey != AppContainer.activeRoomKey.get()) {
        false
      } else {
        // Stop retrying once the listener accepted the fetched credentials
        val applied = result != null &&
          result.valid &&
          session.chatListener.applyCredentials(result.expireAt, result.userId, result.token, result.chatroomId)
        if (applied && roomKey == AppContainer.activeRoomKey.get()) {
          AppContainer.attachChat(
            roomKey = roomKey,
            listener = session.chatListener,
            chatSdk = chatSdk
          )
        }
        applied
      }
    }
    if (shouldStop) {
      // This line runs only after credentials were applied, so the reconnecting flag is cleared
      // just once before the loop ends.
      AppContainer.roomFlags.setReconnecting(roomKey, false)
      break
    }
    val failureAttempt = attempt
    attempt += 1
    delay(AppContainer.retryDelayMs(failureAttempt))
  }
}
