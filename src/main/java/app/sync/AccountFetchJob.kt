/*
 * Reads the generation and access token together under the repository mutex, giving one consistent
 * snapshot.
 */
package app.sync

import kotlinx.coroutines.sync.withLock

internal suspend fun accountFetchJob(store: ApiRepository): Pair<Long, String?> {
    return store.mutex.withLock {
        Pair(store.generation, store.session.accessToken)
    }
}
