package datastore

import app.net.ApiClient
import kotlin.coroutines.Continuation

/** Kind 1, the only one: suspends until the client's domain probe in flight, if any, has finished. */
class HttpClientTask(
    private val client: ApiClient,
    completion: Continuation<*>?,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = client.awaitDomains()
}
