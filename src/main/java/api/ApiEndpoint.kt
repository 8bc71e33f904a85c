package api

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The API host requests go to: a domain of the pool at [revision] (verified at [verifiedAt]), or
 * the configured base URL, with both numbers zero.
 */
class ApiEndpoint(@JvmField val revision: Long, @JvmField val verifiedAt: Long, @JvmField val baseUrl: String) {
    /** The origin (scheme, host, port): two endpoints with the same one reach the same server. */
    fun identity(): String = baseUrl.toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}:${it.port}" } ?: baseUrl
}
