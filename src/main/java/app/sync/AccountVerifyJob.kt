package app.sync

import app.api.AccountException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun accountVerifyJob(
    store: AccountStore,
    target: Long,
    authRequest: Ref.ObjectRef<String?>,
): String? {
    return store.mutex.withLock {
        // A changed generation surfaces as cancellation, not an authentication error.
        if (target != store.generation) {
            throw CancellationException("account changed")
        }
        if (store.session.token == authRequest.element) {
            store.refresh()
        }
        // Still no token after any refresh yields a 401 error.
        store.session.token ?: throw AccountException(401, 401, "authentication required")
    }
}
