package com.zb.live.sdk

/**
 * What the host app hands to [LiveSDK.initialize]. Compared with `==`: initializing again with an
 * equal config reuses the runtime.
 *
 * [apiBaseUrl] is where API requests go when no domain pool is in use (or none of its domains is
 * healthy); [fixedResourceBaseUrl], when set, is where H5 packages and other resources come from
 * instead of the API host.
 */
data class LiveConfig @JvmOverloads constructor(
    @JvmField val appId: String,
    val hostUid: String,
    val apiBaseUrl: String,
    val debuggable: Boolean = false,
    val fixedResourceBaseUrl: String? = null,
    val feedPagerEngineReuse: Boolean = true,
    val seamlessEnter: Boolean = true,
    val feedPagerIdlePreloadMs: Long = 600L,
)
