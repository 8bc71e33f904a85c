package app.bridge

/**
 * The API domain pools LiveSDK.initialize picks from: [test] for a debuggable config, [production]
 * otherwise. The host app sets them before initializing; a pool with no domains sends every request
 * to LiveConfig.apiBaseUrl.
 */
object DomainPools {
    class Pool @JvmOverloads constructor(
        @JvmField val enabled: Boolean,
        @JvmField val domains: List<String>,
        @JvmField val healthCheckPath: String = "/health",
        @JvmField val healthCheckTimeoutMs: Long = 1_500L,
        @JvmField val failureThreshold: Int = 2,
        @JvmField val cooldownMs: Long = 60_000L,
    )

    @JvmField
    @Volatile
    var test = Pool(false, emptyList())

    @JvmField
    @Volatile
    var production = Pool(true, emptyList())
}
