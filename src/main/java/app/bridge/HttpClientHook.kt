package app.bridge

import app.net.ApiClient

/**
 * The API client's no-argument hooks, by [kind]: 0 the pool endpoint in use (ApiEndpoint, or null
 * for the configured base URL), 1 the API base URL in use, 2 the resource base URL, 3 the configured
 * API base URL, 4 waits until HTTP may go out, 5 fails once the client is closed.
 */
class HttpClientHook(private val client: ApiClient, private val kind: Int) : ClientHook {
    override fun invoke(): Any? = when (kind) {
        0 -> client.endpoint()
        1 -> client.currentBaseUrl()
        2 -> client.resourceBaseUrl()
        3 -> client.apiBaseUrl
        4 -> client.awaitNetworkReady()
        else -> client.checkOpen()
    }
}
