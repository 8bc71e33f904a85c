package app.bridge

import android.net.ConnectivityManager
import app.sync.AuthStore

/**
 * Hooks of the runtime [generation], by [kind]: 0 ends the session held by the AuthStore [target]
 * (its saved copy too); 1 answers whether the device has a network, by the ConnectivityManager
 * [target] (true without one).
 */
class SessionCloseTask(private val generation: Long, private val target: Any?, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> (target as AuthStore).clear()
        else -> (target as ConnectivityManager?)?.activeNetwork != null || target == null
    }
}
