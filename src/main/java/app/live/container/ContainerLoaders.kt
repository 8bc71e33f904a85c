package app.live.container

import android.content.Context
import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import app.bridge.AppContainer
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.WalletBalanceCallback
import kotlin.coroutines.Continuation
import datastore.PackageStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import transfer.VersionInfo

/**
 * Page start and finish of the container's WebView: the load guard follows the main frame, the
 * loaded page gets the theme, the session (with the bridge info) and the standalone guard, and
 * every history change sets the screen-capture page from the url's hash route.
 */
class ContainerWebViewClient(private val fragment: LiveContainerFragment) : WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        if (fragment.viewsReady) fragment.pageLoadGuard?.start()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        if (!fragment.viewsReady) return
        fragment.injectTheme()
        fragment.injectSession()
        fragment.injectHostStandaloneGuard()
        fragment.emitSystemInsets()
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
        if (!fragment.viewsReady) return
        fragment.screenCapturePageFromUrl(url)?.let { page -> fragment.updateScreenCaptureState(page) }
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        if (fragment.viewsReady && request.isForMainFrame) fragment.pageLoadGuard?.fail()
    }
}

/** Resolves the container's entry page and loads it (LoadPageCoroutine). */
object EntryLoader {
    @JvmStatic
    suspend fun resolveAndLoad(context: Context, fragment: LiveContainerFragment, generation: Int) {
        val packages = AppContainer.packages ?: throw IllegalStateException("LiveSDK is not initialized")
        val url = packages.resolveEntry()
        // The version of the package the entry belongs to (the store's current one).
        val store = packages.store as PackageStore
        val versionInfo = VersionInfo()
        versionInfo.h5Version = store.currentVersion() ?: ""
        versionInfo.h5VersionCode = store.currentCode()
        withContext(Dispatchers.Main, LoadPageCoroutine(fragment, generation, versionInfo, url, null).asBlock())
    }
}

/**
 * Injects the account session into the page (SessionScriptInjector), then merges the bridge info
 * (settings, versions, container config) into it.
 */
object SessionInjector {
    @JvmStatic
    suspend fun inject(fragment: LiveContainerFragment) {
        val auth = AppContainer.authStore
        val session = JSONObject()
            .put("appId", AppContainer.config().appId)
            .put("hostUid", AppContainer.config().hostUid)
            .put("loggedIn", auth?.isLoggedIn == true)
            .put("userId", auth?.recoveredUserId ?: "")
            .put("nickname", auth?.loginNickname ?: "")
        withContext(Dispatchers.Main, SessionScriptInjector(session, fragment, null).asBlock())
        collectBridgeInfo(fragment)
    }
}

/** Which pages keep FLAG_SECURE: the live room and the restricted account and wallet pages. */
object ScreenCapturePolicy {
    @JvmStatic
    fun isProtected(page: String, roomVisible: Boolean): Boolean =
        roomVisible || !PageRestrictions.isPageAllowed(page, false)
}

/** A coroutine body written as a SuspendLambda (scope, completion) as a block to run. */
@Suppress("UNCHECKED_CAST")
private fun Any.asBlock() = this as suspend CoroutineScope.() -> Unit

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
