package app.net

/** One domain of a pool: its [type] ("api" or "resource"), where it answers, and its rank. */
data class PoolDomain(
    @JvmField val type: String,
    @JvmField val baseUrl: String,
    @JvmField val healthCheckPath: String,
    @JvmField val priority: Int,
    @JvmField val reportBaseUrl: String,
)

/** A change of the pool's own endpoint that a domain list may announce; none is announced yet. */
class PoolEndpointUpdate
