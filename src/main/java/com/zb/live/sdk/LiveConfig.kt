package com.zb.live.sdk

/**
 * SDK 配置。LiveSDK.initialize compares configs with `==`: an equal config reuses the runtime.
 */
data class LiveConfig @JvmOverloads constructor(
    @JvmField val appId: String,
    val hostUid: String,
    val apiBaseUrl: String = "",
    val debuggable: Boolean = false,
    val fixedResourceBaseUrl: String = "",
    val feedPagerEngineReuse: Boolean = true,
    val seamlessEnter: Boolean = true,
    val feedPagerIdlePreloadMs: Long = 0L,
)
