package app.net

import android.content.Context
import api.ApiEndpoint
import api.RequestHandle
import fenreno.FenreNoHandler
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import logging.AppLog
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Where and when the SDK's API requests go; the account side (ApiRepository) sends them through
 * these hooks. With a domain pool, each domain's health path is probed, the healthy domains are kept
 * in pool order, and a domain that fails [DomainPoolConfig.failureThreshold] calls in a row while
 * the device is online, or that a request gave up on, is left out for [DomainPoolConfig.cooldownMs]
 * in favour of the next. Without a pool, or with no healthy domain, requests go to [apiBaseUrl].
 *
 * [awaitNetwork] returns once the runtime lets HTTP go out; [networkOnline] answers whether the
 * device has a network at all.
 */
class ApiClient(
    context: Context,
    @JvmField val apiBaseUrl: String,
    private val awaitNetwork: suspend () -> Any?,
    private val networkOnline: () -> Any?,
    private val scope: CoroutineScope,
    private val poolConfig: DomainPoolConfig?,
    private val fixedResourceBaseUrl: String?,
    debuggable: Boolean,
) {
    /** A round of health checks: [task] holds the handle of its call in flight. */
    class Probe(@JvmField val task: ProbeTask) {
        @Volatile
        @JvmField
        var cancelled = false
    }

    class ProbeTask(@JvmField val handle: RequestHandle) {
        @JvmField
        val done = CompletableDeferred<Unit>()
    }

    @JvmField
    val lock = Any()

    /** Set when the runtime that built this client is torn down: its requests fail from then on. */
    @Volatile
    @JvmField
    var closed = false

    @JvmField
    var probe: Probe? = null

    private var domains: ClientDomainsResponse? = null
    private var probedAt = 0L
    private val failures = HashMap<String, Int>()
    private val downUntil = HashMap<String, Long>()
    private val probeClient = OkHttpClient.Builder()
        .callTimeout(poolConfig?.healthCheckTimeoutMs ?: 0L, TimeUnit.MILLISECONDS)
        .build()

    init {
        synchronized(lock) { startProbe() }
    }

    /** The pool's first healthy domain that is not left out, or null to use [apiBaseUrl]. */
    fun endpoint(): ApiEndpoint? = synchronized(lock) {
        val pool = domains ?: return null
        val now = System.currentTimeMillis()
        val next = pool.apiDomains.firstOrNull { (downUntil[(it as PoolDomain).baseUrl] ?: 0L) <= now } as PoolDomain?
        next?.let { ApiEndpoint(pool.revision, pool.verifiedAt, it.baseUrl) }
    }

    fun currentBaseUrl(): String = endpoint()?.baseUrl ?: apiBaseUrl

    fun resourceBaseUrl(): String = fixedResourceBaseUrl?.takeIf { it.isNotBlank() } ?: currentBaseUrl()

    @Throws(IOException::class)
    fun checkOpen() {
        if (closed) throw IOException("Canceled: the SDK runtime was closed")
    }

    fun awaitNetworkReady() = runBlocking { awaitNetwork() }

    /** Returns once the probe round in flight, if any, has finished. */
    suspend fun awaitDomains() {
        synchronized(lock) { probe }?.task?.done?.await()
    }

    /** How a call to [endpoint] ended (null [error]: it was answered), as the API interceptor reports it. */
    fun reportFailure(endpoint: ApiEndpoint, error: IOException?, elapsedMs: Long) {
        val config = poolConfig ?: return
        synchronized(lock) {
            if (error == null) {
                failures.remove(endpoint.baseUrl)
            } else if (networkOnline() != false) {
                val count = (failures[endpoint.baseUrl] ?: 0) + 1
                failures[endpoint.baseUrl] = count
                if (count >= config.failureThreshold) markDown(endpoint.baseUrl, error)
            }
        }
    }

    /**
     * A request gave up on [failed]: leaves it out, probes again unless that was just done, and
     * waits up to [timeoutMs] for the round. True when a pool domain is left to try.
     */
    fun refresh(failed: ApiEndpoint, timeoutMs: Long): Boolean {
        val round = synchronized(lock) {
            if (poolConfig == null || closed) return false
            markDown(failed.baseUrl, null)
            probe ?: startProbe()
        }
        if (round != null) runBlocking { withTimeoutOrNull(timeoutMs) { round.task.done.await() } }
        return endpoint() != null
    }

    /** Forgets failures and left-out domains; the verified domains stay. */
    fun resetState() = synchronized(lock) {
        failures.clear()
        downUntil.clear()
    }

    /** The default network validated again: forgets the failures seen without it and probes the pool again. */
    fun probeAgain() {
        synchronized(lock) {
            resetState()
            probe ?: startProbe()
        }
    }

    private fun markDown(baseUrl: String, error: IOException?) {
        failures.remove(baseUrl)
        downUntil[baseUrl] = System.currentTimeMillis() + poolConfig!!.cooldownMs
        AppLog.warn("ApiClient", "${poolConfig.name} pool: $baseUrl marked down", error)
    }

    /** Starts a probe round unless one ran in the last minProbeIntervalMs; called under [lock]. */
    private fun startProbe(): Probe? {
        val config = poolConfig ?: return null
        if (closed || System.currentTimeMillis() - probedAt < config.minProbeIntervalMs) return null
        val round = Probe(ProbeTask(RequestHandle()))
        probe = round
        scope.launch(Dispatchers.IO) {
            val healthy = ArrayList<PoolDomain>()
            config.domains.forEachIndexed { priority, baseUrl ->
                if (!round.cancelled && isHealthy(baseUrl, config.healthCheckPath, round.task.handle)) {
                    healthy.add(PoolDomain("api", baseUrl, config.healthCheckPath, priority, config.poolApiOrigin))
                }
            }
            synchronized(lock) {
                if (!round.cancelled) {
                    val now = System.currentTimeMillis()
                    domains = ClientDomainsResponse((domains?.revision ?: 0L) + 1L, now, healthy, 0L, config.poolApiOrigin, now, null)
                    probedAt = now
                    AppLog.info("ApiClient", "${config.name} pool: ${healthy.size}/${config.domains.size} domains healthy")
                }
            }
        }.invokeOnCompletion {
            synchronized(lock) { if (probe === round) probe = null }
            round.task.done.complete(Unit)
        }
        return round
    }

    private suspend fun isHealthy(baseUrl: String, path: String, handle: RequestHandle): Boolean {
        val request = try {
            Request.Builder().url(FenreNoHandler.buildUrl(baseUrl, path, null)).build()
        } catch (e: IllegalArgumentException) {
            return false
        }
        return suspendCancellableCoroutine { continuation ->
            val call = probeClient.newCall(request)
            continuation.invokeOnCancellation { call.cancel() }
            handle.attach(call)
            call.enqueue(DelegatingCallback(0, continuation))
        }
    }
}
