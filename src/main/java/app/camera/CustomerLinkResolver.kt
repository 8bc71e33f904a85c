package app.camera

import android.net.Uri
import app.bridge.AppContainer

object CustomerLinkResolver {
    /**
     * The customer-service page URL for a link, or null when it is not one: an http(s) link on one
     * of the SDK's own hosts (the API base, the domain in use, the resource base). Before the SDK
     * is initialized there is none.
     */
    @JvmStatic
    fun resolve(url: String): String? {
        val link = url.trim()
        val uri = Uri.parse(link)
        val scheme = uri.scheme?.lowercase()
        if (scheme != "http" && scheme != "https") return null
        val client = AppContainer.httpClient ?: return null
        val hosts = listOf(client.apiBaseUrl, client.currentBaseUrl(), client.resourceBaseUrl()).map { Uri.parse(it).host }
        return if (hosts.any { it != null && it.equals(uri.host, ignoreCase = true) }) link else null
    }
}
