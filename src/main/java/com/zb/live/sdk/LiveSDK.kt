/*
 * Provides the process-wide entry point that builds a live runtime once and then opens its UI as
 * an activity or as an embedded fragment. initialize tears down whatever AppContainer currently
 * holds and bumps the generation counter. It then restores matching saved credentials, builds the
 * HTTP client, repository, session and other managers, and reopens the request gate before marking
 * itself initialized. Calling it again with an equal config only refreshes the theme and HTTP
 * client state. createFragment, open, openBottomTabs and getWalletBalance throw until that flag is
 * set, and all other shared state lives in AppContainer.
 */
package com.zb.live.sdk

import datastore.CallUiHandler
import datastore.HttpClientTask

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.fragment.app.Fragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import app.net.ApiClient
import app.net.DomainPoolConfig

import app.bridge.AppContainer
import app.bridge.DefaultNetworkCallback
import app.bridge.DomainPools
import app.bridge.HttpClientAction
import app.bridge.HttpClientHook
import app.bridge.NavigationMode
import app.bridge.PackageWarmUpdate
import app.bridge.SdkRuntimeTask
import app.bridge.SessionCloseTask
import app.bridge.SessionInfo

import app.runtime.PackageRuntime

import logging.AppLog

import app.metrics.MetricsTracker

import app.netstate.NetworkState
import app.net.NetworkRef

import gift.GiftManager

import org.json.JSONObject

import app.camera.LiveRtc

import app.chat.ChatSdk

import app.live.container.ContainerPage
import app.live.container.PresentationMode
import app.live.container.TabBarStyle
import app.live.container.WalletBalanceFetch

import rtc.LiveController

import app.live.feed.PlaybackClock

import app.sync.ApiRepository
import app.sync.AuthStore

import app.capability.SystemCapability

/**
 * Live SDK 入口：
 * `initialize` 负责建立可复用 runtime；`open` / `openRecharge` / `createFragment` 只负责打开 UI。
 */
object LiveSDK {
    private const val TAG = "LiveSDK"

    /**
     * Written only by initialize and read by every public check. Volatile so a thread calling open
     * or createFragment sees the latest value without taking a lock.
     */
    @Volatile
    private var initialized: Boolean = false

    /**
     * The config from the last complete install, compared with == to choose between the cheap
     * reuse path and a full rebuild; it stays unchanged if a rebuild fails partway.
     */
    @Volatile
    private var installedConfig: LiveConfig? = null

    // ---- 初始化 ----

    /**
     * 初始化 SDK Runtime。
     *
     * 相同 [LiveConfig] 可重入刷新 UI/回调；不同配置会关闭旧 Runtime 后安装新 Runtime。
     */
    @JvmStatic
    @JvmOverloads
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        onReady: ((Boolean, Throwable?) -> Unit)? = null,
    ) {
        // Both checks run before any teardown, so a config with a blank appId or hostUid throws
        // IllegalArgumentException and leaves the current runtime untouched.
        require(config.appId.isNotBlank()) { "LiveConfig.appId is required" }
        require(config.hostUid.isNotBlank()) { "LiveConfig.hostUid is required" }
        // Reuse path: nothing is torn down. Only the theme changes, the existing client's state is
        // reset and rebound, and onReady is reported as success.
        if (initialized && installedConfig == config) {
            AppContainer.theme = theme
            AppContainer.requireHttpClient().resetState()
            AppContainer.bindHttpClient(AppContainer.requireHttpClient())
            notifyRuntimeReady(onReady)
            AppLog.info(TAG, "initialize reused existing runtime")
            return
        }
        // Only the application context is kept, so the runtime never holds on to the caller's
        // Activity.
        val appContext = context.applicationContext
        // Not initialized again until the new runtime is installed, so a rebuild that fails midway
        // leaves no reuse path to the torn-down runtime.
        initialized = false

        // 关闭旧 Runtime：暂停请求闸门、停止网络客户端与旧协程、注销网络回调
        val closingGate = AppContainer.requestGate
        // The gate is disabled and its pending and running work cancelled under the gate's own
        // lock, so no request slips through while the old runtime is dismantled.
        synchronized(closingGate) {
            closingGate.enabled = false
            closingGate.pending?.cancel()
            closingGate.job?.cancel()
        }
        // The new generation number is taken before anything is rebuilt; every task built below
        // receives it. For example, if the counter was 3, the new runtime is generation 4.
        val nextGeneration = AppContainer.generation.incrementAndGet()
        AppContainer.currentSession = null
        if (AppContainer.httpClient != null) {
            val previousClient = AppContainer.requireHttpClient()
            // The old client is marked closed and its probe cancelled while holding the client's
            // lock, so its state is not read half-changed.
            synchronized(previousClient.lock) {
                previousClient.closed = true
                previousClient.resetState()
                val probe = previousClient.probe
                if (probe != null) {
                    probe.cancelled = true
                    probe.task.handle.cancel()
                }
            }
        }
        // The old scope was built on this job, so cancelling it cancels every coroutine launched
        // in that scope, including earlier warm updates and wallet fetches.
        AppContainer.runtimeJob.cancel()
        AppContainer.bootstrapJob?.cancel()
        AppContainer.bootstrapJob = null
        val previousContext = AppContainer.appContext
        val previousCallback = AppContainer.networkCallback
        AppContainer.networkCallback = null
        // Unregistering uses the old context's ConnectivityManager, and any failure is swallowed
        // so teardown always continues.
        if (previousContext != null && previousCallback != null) {
            val previousManager =
                previousContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (previousManager != null) {
                runCatching { previousManager.unregisterNetworkCallback(previousCallback) }
            }
        }

        // 切换 IM 状态到新的 generation，取出旧的 IM 管理器与任务
        val imState = AppContainer.imState
        // These values are read and the IM state is cleared in one locked step. This keeps the
        // generation switch atomic, and the jobs are cancelled afterwards, outside the lock.
        val previousChatSdk: ChatSdk?
        val previousLoginJob: Job?
        val previousJoinJob: Job?
        val previousSyncJob: Job?
        val previousReconnectJob: Job?
        synchronized(imState) {
            // Guards against IM state already belonging to an equal or newer generation; with the
            // example above, 4 must exceed the stored value.
            require(nextGeneration > imState.generation) { "generation must increase" }
            previousChatSdk = imState.chatSdk
            previousLoginJob = imState.loginJob
            previousJoinJob = imState.joinJob
            previousSyncJob = imState.syncJob
            previousReconnectJob = imState.reconnectJob
            imState.generation = nextGeneration
            imState.chatSdk = null
            imState.loggedIn = false
            imState.loggedInUserId = null
            // Long.MIN_VALUE marks that no login time is known for the new generation.
            imState.lastLoginAtMs = Long.MIN_VALUE
            imState.loginJob = null
            imState.joinJob = null
            imState.syncJob = null
            imState.reconnectJob = null
            imState.reconnecting = false
            // Each epoch counter is incremented, so any epoch value captured before this switch no
            // longer equals the current one.
            imState.loginEpoch += 1L
            imState.joinEpoch += 1L
            imState.syncEpoch += 1L
            imState.reconnectEpoch += 1L
            imState.listenerEpoch += 1L
            imState.tokenEpoch += 1L
        }
        previousLoginJob?.cancel()
        previousJoinJob?.cancel()
        previousSyncJob?.cancel()
        previousReconnectJob?.cancel()
        // The old chat instance is stripped of every listener and observer but is kept, so it can
        // be handed back to the new runtime.
        if (previousChatSdk != null) {
            previousChatSdk.messageListener = null
            previousChatSdk.connectionListener = null
            previousChatSdk.groupEventListener = null
            previousChatSdk.tokenListener = null
            previousChatSdk.messageObservers.reset()
            previousChatSdk.presenceListener = null
            previousChatSdk.connectionObservers.reset()
        }

        // A SupervisorJob lets one failed child coroutine fail without cancelling its siblings.
        // The scope has no dispatcher of its own, so launches below name Dispatchers.IO.
        AppContainer.runtimeJob = SupervisorJob()
        AppContainer.scope = CoroutineScope(AppContainer.runtimeJob)
        val runtimeGeneration = AppContainer.generation.get()
        AppContainer.appContext = appContext.applicationContext
        AppContainer.config = config
        AppContainer.theme = theme
        AppLog.debugEnabled = config.debuggable
        ChatSdk.debugLogging = config.debuggable
        // A fresh AuthStore is created on each full install and then reset before any saved value
        // is copied in.
        AppContainer.authStore = AuthStore(appContext.applicationContext)

        // 恢复与当前 appId/hostUid 匹配的已恢复账号凭证
        val authStore = AppContainer.requireAuthStore()
        val appId = config.appId
        val hostUid = config.hostUid
        authStore.reset()
        // Saved credentials are restored only when the recovered flag is set and the stored appId
        // and hostUid both equal the new config's values; otherwise the store stays empty.
        if (authStore.prefs.getBoolean("auth.recovered_account", false) &&
            authStore.prefs.getString("auth.recovered_app_id", null) == appId &&
            authStore.prefs.getString("auth.recovered_host_uid", null) == hostUid
        ) {
            val accessToken = authStore.prefs.getString("auth.access_token", null) ?: ""
            val refreshToken = authStore.prefs.getString("auth.refresh_token", null) ?: ""
            val agoraAppId = authStore.prefs.getString("agora.app_id", null) ?: ""
            val chatAppKey = authStore.prefs.getString("agora.chat_app_key", null) ?: ""
            val chatUserId = authStore.prefs.getString("agora.chat_user_id", null) ?: ""
            val chatToken = authStore.prefs.getString("agora.chat_token", null) ?: ""
            val recoveredUserId = authStore.prefs.getString("auth.recovered_user_id", null) ?: ""
            val recoveredUserJson = authStore.prefs.getString("auth.recovered_user_json", null) ?: ""
            // A missing value, text that does not parse, or an object with no keys all give false.
            val userJsonValid = runCatching { JSONObject(recoveredUserJson).length() > 0 }.getOrDefault(false)
            // Because && binds tighter than ||, a chat token may be blank, but a present one
            // requires both chat user id and app key. For example, a stored chat token with a
            // blank app key makes the whole restore skip.
            if (accessToken.isNotBlank() && refreshToken.isNotBlank() && agoraAppId.isNotBlank() &&
                (chatToken.isBlank() || chatUserId.isNotBlank() && chatAppKey.isNotBlank()) &&
                (recoveredUserId.isNotBlank() && userJsonValid)
            ) {
                authStore.accessToken = accessToken
                authStore.refreshToken = refreshToken
                // Missing numeric fields fall back to 0.
                authStore.expiresAtMs = authStore.prefs.getLong("auth.expires_at_ms", 0L)
                authStore.agoraAppId = agoraAppId
                authStore.chatAppKey = chatAppKey
                authStore.chatUserId = chatUserId
                authStore.chatToken = chatToken
                authStore.chatTokenExpireAt = authStore.prefs.getInt("agora.chat_token_expire_at", 0)
                authStore.loginNickname = authStore.prefs.getString("auth.login_nickname", null) ?: ""
                authStore.recoveredUserId = recoveredUserId
                authStore.recoveredUserJson = recoveredUserJson
                authStore.recovered = true
            }
        }

        // 记录当前网络状态；拿不到 ConnectivityManager 时视为在线
        val runtimeAuthStore = AppContainer.requireAuthStore()
        // Online needs an active network with both INTERNET and VALIDATED capabilities. A network
        // with INTERNET that has not passed validation counts as offline, and no manager at all
        // counts as online.
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork: Network? = manager?.activeNetwork
        val online = if (manager != null) {
            if (activeNetwork != null) {
                val capabilities = manager.getNetworkCapabilities(activeNetwork)
                capabilities != null &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } else {
                false
            }
        } else {
            true
        }
        AppContainer.networkState = NetworkState(online)
        AppContainer.defaultNetwork = NetworkRef(activeNetwork)

        // 调试包使用测试域名池，正式包必须启用生产域名池
        val clientContext = appContext.applicationContext
        val apiBaseUrl = config.apiBaseUrl
        val debuggable = config.debuggable
        val testPool = DomainPools.test
        val productionPool = DomainPools.production
        // A debuggable config uses the test pool, or no pool when it is disabled. A release config
        // must have the production pool enabled.
        val domainPoolConfig: DomainPoolConfig? = if (debuggable) {
            if (!testPool.enabled) {
                null
            } else {
                DomainPoolConfig(
                    "live",
                    testPool.domains,
                    "",
                    testPool.healthCheckPath,
                    testPool.healthCheckTimeoutMs,
                    300L,
                    testPool.failureThreshold,
                    testPool.cooldownMs,
                )
            }
        } else {
            val productionConfig = if (!productionPool.enabled) {
                null
            } else {
                DomainPoolConfig(
                    "live",
                    productionPool.domains,
                    "",
                    productionPool.healthCheckPath,
                    productionPool.healthCheckTimeoutMs,
                    300L,
                    productionPool.failureThreshold,
                    productionPool.cooldownMs,
                )
            }
            // At this point the old runtime is already torn down and initialized is still false,
            // so this exception leaves the SDK uninitialized.
            productionConfig ?: throw IllegalArgumentException("Production domain pool must be enabled")
        }
        val fixedResourceBaseUrl = config.fixedResourceBaseUrl
        val clientDebuggable = config.debuggable
        val clientScope = AppContainer.scope
        val awaitNetwork = AppContainer::awaitHttpNetworkReady
        val networkOnline = SessionCloseTask(runtimeGeneration, manager, 1)
        // The client is built before the repository, session and package runtime because each of
        // them wraps this same instance.
        AppContainer.httpClient = ApiClient(
            clientContext,
            apiBaseUrl,
            awaitNetwork,
            networkOnline,
            clientScope,
            domainPoolConfig,
            fixedResourceBaseUrl,
            clientDebuggable,
        )
        val client = AppContainer.requireHttpClient()
        val apiAuthStore = AppContainer.requireAuthStore()
        val reportFailure = client::reportFailure
        AppContainer.apiRepository = ApiRepository(
            config,
            apiAuthStore,
            HttpClientHook(client, 3),
            HttpClientHook(client, 4),
            HttpClientTask(client, null, 1),
            HttpClientHook(client, 5),
            SdkRuntimeTask(0, runtimeGeneration, config, runtimeAuthStore),
            SessionCloseTask(runtimeGeneration, runtimeAuthStore, 0),
            HttpClientHook(client, 0),
            HttpClientAction(1, client),
            reportFailure,
        )
        // The session pairs this generation with the new scope, repository and auth store,
        // replacing the null set during teardown.
        AppContainer.currentSession = SessionInfo(
            runtimeGeneration,
            AppContainer.scope,
            AppContainer.requireApiRepository(),
            AppContainer.requireAuthStore(),
        )
        AppContainer.packages = PackageRuntime(
            appContext.applicationContext,
            HttpClientHook(client, 1),
            HttpClientHook(client, 2),
        )
        // The RTC log listener is attached only for debuggable configs.
        AppContainer.liveController = LiveController(appContext.applicationContext).also {
            it.feedPagerEngineReuse = config.feedPagerEngineReuse
            if (config.debuggable) {
                it.rtcLogListener = PlaybackClock::logRtc
            }
        }
        LiveRtc.debugLogging = config.debuggable
        AppContainer.giftManager = GiftManager(appContext.applicationContext)
        AppContainer.metrics = MetricsTracker(appContext.applicationContext, config)
        AppContainer.systemCapability = SystemCapability(
            appContext.applicationContext,
            CallUiHandler(3, appContext),
        )

        // 监听默认网络变化；注册失败时按在线处理
        val callbackManager =
            appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (callbackManager != null) {
            val callbackGeneration = AppContainer.generation.get()
            val networkCallback = DefaultNetworkCallback(callbackGeneration)
            // networkCallback is assigned only after registration succeeds, so a failed
            // registration leaves nothing for the next initialize to unregister, and the state is
            // forced online.
            val registration = runCatching {
                callbackManager.registerDefaultNetworkCallback(networkCallback)
                AppContainer.networkCallback = networkCallback
            }
            val error = registration.exceptionOrNull()
            if (error != null) {
                AppContainer.networkState.assumeOnline()
                AppLog.warn("SdkRuntime", "network recovery listener unavailable: " + error.message, null)
            }
        }
        val openingGate = AppContainer.requestGate
        // The gate reopens and flushes queued work only after every component above exists, so
        // queued requests run against the new runtime.
        synchronized(openingGate) {
            openingGate.enabled = true
            openingGate.flush()
        }
        AppContainer.bindHttpClient(client)
        // A retained chat instance is reinstalled with false, and a new one with true.
        if (previousChatSdk != null) {
            AppContainer.installChatSdk(runtimeGeneration, previousChatSdk, false)
            AppLog.info("SdkRuntime", "IM manager retained for runtime generation=$runtimeGeneration")
        } else {
            val chatContext = appContext.applicationContext.applicationContext
            AppContainer.installChatSdk(runtimeGeneration, ChatSdk(chatContext), true)
        }
        val packages = AppContainer.packages
        // Package warm update runs on IO inside the new scope, so a later rebuild cancels it.
        AppContainer.scope.launch(Dispatchers.IO, block = PackageWarmUpdate(packages, runtimeGeneration, null))
        // Set last, so the reuse path only becomes reachable after a complete install.
        installedConfig = config
        initialized = true
        notifyRuntimeReady(onReady)
    }

    /**
     * Called on the caller's thread; onReady is only ever invoked with true and null, and a null
     * callback makes this return null.
     */
    private fun notifyRuntimeReady(onReady: ((Boolean, Throwable?) -> Unit)?): Unit? = onReady?.invoke(true, null)

    // ---- 容器打开 ----

    /**
     * 在当前容器内嵌展示 SDK 内容。
     */
    @JvmStatic
    @JvmOverloads
    fun createFragment(theme: LiveTheme? = null): Fragment = createFragment(theme, ContainerPage.HOME)

    /**
     * Defaults fill in from here: HOME page, BOTTOM_TABS embed mode, AUTOMATIC presentation, and a
     * null theme that resolves to the installed one.
     */
    @JvmStatic
    fun createFragment(embedMode: TabBarStyle): Fragment = createFragment(null, ContainerPage.HOME, embedMode)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, embedMode: TabBarStyle): Fragment =
        createFragment(theme, ContainerPage.HOME, embedMode)

    @JvmStatic
    fun createFragment(page: ContainerPage): Fragment = createFragment(null, page)

    @JvmStatic
    fun createFragment(page: ContainerPage, embedMode: TabBarStyle): Fragment = createFragment(null, page, embedMode)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: ContainerPage): Fragment =
        createFragment(theme, page, TabBarStyle.BOTTOM_TABS)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: ContainerPage, embedMode: TabBarStyle): Fragment =
        createFragment(theme, page, embedMode, PresentationMode.AUTOMATIC)

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: ContainerPage,
        embedMode: TabBarStyle,
        secondaryPresentation: PresentationMode,
    ): Fragment {
        // Refuses a second container. attachContainer's result is checked again, so a container
        // attached between the first check and this call still throws IllegalStateException.
        check(initialized) { "Call LiveSDK.initialize() before createFragment()" }
        check(AppContainer.containerRef?.get() == null) { "Live container already active; call LiveSDK.close() or destroy the embed first" }
        val resolvedTheme = theme ?: (AppContainer.theme ?: throw IllegalStateException("LiveSDK is not initialized"))
        val fragment = LiveContainerFragment.create(
            resolvedTheme,
            false,
            page,
            embedMode = embedMode,
            secondaryPresentation = secondaryPresentation,
        )
        check(AppContainer.attachContainer(fragment)) { "Live container already active; call LiveSDK.close() or destroy the embed first" }
        return fragment
    }

    /**
     * Unlike createFragment, an already active container is logged and ignored here instead of
     * throwing.
     */
    private fun launch(
        activity: Activity,
        page: ContainerPage,
        theme: LiveTheme?,
        navigationMode: NavigationMode,
    ) {
        check(initialized) { "Call LiveSDK.initialize() before open()" }
        if (AppContainer.containerRef?.get() != null) {
            AppLog.warn(TAG, "open ignored: container already active", null)
            return
        }
        val resolvedTheme = theme ?: (AppContainer.theme ?: throw IllegalStateException("LiveSDK is not initialized"))
        // LIGHT selects the light activity; any other theme opens the default one.
        val target = if (resolvedTheme == LiveTheme.LIGHT) {
            LiveContainerLightActivity::class.java
        } else {
            LiveContainerActivity::class.java
        }
        val intent = Intent(activity, target).apply {
            putExtra("extra_theme", resolvedTheme.name)
            // Page and navigation mode extras are written only when they differ from HOME and
            // HEADER_ENTRIES.
            if (page != ContainerPage.HOME) {
                putExtra("extra_page", page.name)
            }
            if (navigationMode != NavigationMode.HEADER_ENTRIES) {
                putExtra("extra_navigation_mode", navigationMode.name)
            }
        }
        activity.startActivity(intent)
    }

    /**
     * 以顶部入口导航打开 Live 首页。
     */
    @JvmStatic
    @JvmOverloads
    fun open(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, ContainerPage.HOME, theme, NavigationMode.HEADER_ENTRIES)
    }

    /**
     * 以底部 Tab 导航打开 Live 首页。
     */
    @JvmStatic
    @JvmOverloads
    fun openBottomTabs(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, ContainerPage.HOME, theme, NavigationMode.BOTTOM_TABS)
    }

    /**
     * 打开充值页面；已有内嵌容器能处理时直接复用。
     */
    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) {
        // Only a true result from the embedded navigator short-circuits. A null navigator or false
        // falls through to launching an activity, which then applies the initialized check.
        if (AppContainer.embeddedNavigator?.invoke("recharge") == true) {
            AppLog.info(TAG, "openRecharge reused active embedded runtime")
            return
        }
        launch(activity, ContainerPage.RECHARGE, theme, NavigationMode.HEADER_ENTRIES)
    }

    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        // Passing null clears the stored callback.
        AppContainer.containerCallback = callback
    }

    /** 关闭当前打开的容器。 */
    @JvmStatic
    fun close() {
        AppContainer.closeContainer()
    }

    /**
     * 资源上传是否可用；等同 SDK 是否已初始化。
     */
    @JvmStatic
    fun isFileUploadAvailable(): Boolean = initialized

    /**
     * SDK 是否已完成初始化（可调用 open / createFragment / 拉起容器等）。
     */
    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /**
     * 等同 [isFileUploadAvailable]。
     */
    @JvmStatic
    fun isR2Configured(): Boolean = isFileUploadAvailable()

    /**
     * 等同 [isFileUploadAvailable]。
     */
    @JvmStatic
    fun isS3Configured(): Boolean = isFileUploadAvailable()

    /**
     * 始终返回 true。
     */
    @JvmStatic
    fun isAuthReady(): Boolean = true

    // ---- 钱包 ----

    /**
     * 读取当前钱包余额。
     *
     * @throws IllegalStateException 未初始化 SDK 时抛出
     */
    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        check(initialized) { "Call LiveSDK.initialize() before getWalletBalance()" }
        // The fetch runs on IO in the runtime scope, so a later initialize that rebuilds the
        // runtime cancels it.
        AppContainer.scope.launch(Dispatchers.IO, block = WalletBalanceFetch(callback, null))
    }

    // ---- 生命周期 ----

    /**
     * 供宿主 Activity 转发返回键。
     *
     * @return true 表示 SDK 已处理该返回键，宿主不应再继续处理
     */
    @JvmStatic
    fun handleBack(): Boolean {
        // Returns false before initialization or when no back handler is set; only an explicit
        // true from the handler counts as handled.
        if (!initialized) return false
        return AppContainer.backHandler?.invoke() == true
    }
}
