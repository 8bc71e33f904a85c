package app.bridge

import app.sync.ApiRepository
import app.sync.AuthStore
import kotlinx.coroutines.CoroutineScope

/**
 * The signed-in session of one runtime [generation]: chat loops fetch IM credentials from [client]
 * and hand them to [chatListener].
 */
class SessionInfo(
    @JvmField val generation: Long,
    @JvmField val scope: CoroutineScope,
    @JvmField val client: ApiRepository,
    @JvmField val chatListener: AuthStore,
)
