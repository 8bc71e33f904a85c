package app.net

/**
 * The domain pool an [ApiClient] works with: its API [domains] in order of preference, the path
 * each answers HTTP 200 on while healthy and how long a check may take, the least time between two
 * probe rounds, how many failed calls in a row take a domain out, and for how long.
 * [poolApiOrigin] names where the domain list came from ("" for a list given in the app).
 */
class DomainPoolConfig(
    val name: String,
    val domains: List<String>,
    val poolApiOrigin: String,
    val healthCheckPath: String,
    val healthCheckTimeoutMs: Long,
    val minProbeIntervalMs: Long,
    val failureThreshold: Int,
    val cooldownMs: Long,
)
