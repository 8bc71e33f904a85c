/*
 * Under the repository mutex, cancels on a changed generation, refreshes if needed, and returns
 * the current access token or throws a 401 error.
 */
package app.sync

import api.ApiException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.withLock

internal suspend fun accountVerifyJob(
    store: ApiRepository,
    generation: Long,
    staleToken: Ref.ObjectRef<String?>,
): String? {
    return store.mutex.withLock {
        if (generation != store.generation) {
            throw CancellationException("account changed")
        }
        // A token that differs from the stale one has already been replaced, so no refresh is
        // done.
        if (store.session.accessToken == staleToken.element) {
            store.refresh()
        }
        store.session.accessToken ?: throw ApiException(401, 401, "authentication required")
    }
}
