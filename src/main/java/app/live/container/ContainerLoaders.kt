package app.live.container

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.AppContainer
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.WalletBalanceCallback
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Page start and finish of the container's WebView. */
class ContainerWebViewClient(private val fragment: LiveContainerFragment) : WebViewClient() {
    override fun onPageFinished(view: WebView, url: String?) {
        if (!fragment.viewsReady) return
        fragment.injectTheme()
        fragment.injectSession()
        fragment.injectHostStandaloneGuard()
        fragment.emitSystemInsets()
        // TODO(issue 11): bridge info (collectBridgeInfo), the url's screen-capture page, page-load
        // guard progress and main-frame errors.
    }
}

/** Resolves the container's entry page and loads it (LoadPageCoroutine). */
object EntryLoader {
    @JvmStatic
    suspend fun resolveAndLoad(context: Context, fragment: LiveContainerFragment, generation: Int) {
        TODO("issue 11: PackageRuntime.resolveEntry() and its version, then LoadPageCoroutine on Main")
    }
}

/** Injects the account session into the page (SessionScriptInjector). */
object SessionInjector {
    @JvmStatic
    suspend fun inject(fragment: LiveContainerFragment) {
        TODO("issue 11: build the session JSON, then run SessionScriptInjector on Main")
    }
}

/** Which pages keep FLAG_SECURE. */
object ScreenCapturePolicy {
    @JvmStatic
    fun isProtected(page: String, roomVisible: Boolean): Boolean {
        TODO("issue 11: the pages protected from screen capture")
    }
}

/**
 * getWalletBalance's block: the balance from the account (fields read by WalletBalanceReader),
 * reported by WalletBalanceCoroutine on Main; a failed fetch goes there as a failed Result.
 */
class WalletBalanceFetch(
    private val callback: WalletBalanceCallback,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val value: Any = try {
            AppContainer.accountClient().walletBalance()
        } catch (e: Exception) {
            @Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
            kotlin.createFailure(e)
        }
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.Main, WalletBalanceCoroutine(callback, value, null) as suspend CoroutineScope.() -> Any?)
    }
}
