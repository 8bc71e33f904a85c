/*
 * Re-authenticates and then sends one authenticated request, all under the repository mutex so the
 * session cannot change in between; the caller's earlier generation is checked before and after
 * the request.
 */
package app.sync

import api.ApiException
import api.RequestHandle
import transfer.VersionInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

internal suspend fun accountSyncJob(
    store: ApiRepository,
    callerToken: String?,
    callerGeneration: Long,
    method: String,
    path: String,
    query: JSONObject?,
    body: JSONObject?,
    versionInfo: VersionInfo?,
    activeCall: RequestHandle?,
): JSONObject? {
    return store.mutex.withLock {
        // Compares the generation against the caller's snapshot before the session is touched.
        store.checkGeneration(callerGeneration)
        try {
            // Refresh when the caller still holds the token that is current.
            if (store.session.accessToken == callerToken) {
                store.refresh()
            }
            store.verified = store.session.isLoggedIn && !store.session.needsRefresh
            store.loginError = if (store.verified) null else "authentication failed"
            if (!store.verified) {
                throw ApiException(1002, 401, store.loginError!!)
            }
        } catch (ex: CancellationException) {
            // Cancellation is rethrown untouched, so it does not mark the login as failed.
            throw ex
        } catch (ex: Exception) {
            store.verified = false
            store.loginError = ex.message ?: "authentication failed"
            throw ex
        }

        // The request uses the session's current token, which may have just been refreshed, with
        // isRetry set to true.
        val fetched = store.client.sendRequest(
            method,
            path,
            query,
            body,
            authenticated = true,
            isRetry = true,
            versionInfo,
            tokenSupplier(store.session.accessToken),
            activeCall,
        )
        // The generation is checked again after the request, before the result is returned.
        store.checkGeneration(callerGeneration)
        fetched
    }
}
