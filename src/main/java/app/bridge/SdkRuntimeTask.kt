package app.bridge

import app.sync.AuthStore
import com.zb.live.sdk.LiveConfig

/** Kind 0, the only one: the access token that requests of the runtime [generation] carry. */
class SdkRuntimeTask(
    private val kind: Int,
    private val generation: Long,
    private val config: LiveConfig,
    private val authStore: AuthStore,
) : () -> Any? {
    override fun invoke(): Any? = authStore.accessToken
}
