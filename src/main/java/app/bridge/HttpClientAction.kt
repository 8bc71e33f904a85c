package app.bridge

import api.ApiEndpoint
import app.net.ApiClient

/** Kind 1, the only one: a request gave up on an endpoint; the client's pool moves on (see [ApiClient.refresh]). */
class HttpClientAction(private val kind: Int, private val client: ApiClient) : (ApiEndpoint, Long) -> Boolean {
    override fun invoke(failed: ApiEndpoint, timeoutMs: Long): Boolean = client.refresh(failed, timeoutMs)
}
