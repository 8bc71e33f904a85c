package app.sync

import api.ApiEndpoint
import api.ApiException
import api.RequestHandle
import app.live.container.WalletBalanceReader
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import fenreno.FenreNoHandler
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import transfer.VersionInfo
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

/**
 * The account side of the SDK's API: the session token (a sign-in as the config's host user when
 * there is none, a refresh when it ends), code login, and the authenticated requests, sent through
 * [client] to the endpoints the API client's hooks name. [generation] counts account changes.
 */
class ApiRepository(
    private val config: LiveConfig,
    @JvmField val session: AuthStore,
    apiBaseUrl: () -> Any?,
    awaitNetwork: () -> Any?,
    private val awaitDomains: suspend () -> Any?,
    checkOpen: () -> Any?,
    accessToken: () -> Any?,
    private val closeSession: () -> Any?,
    endpoint: () -> Any?,
    refreshEndpoint: (ApiEndpoint, Long) -> Boolean,
    reportFailure: (ApiEndpoint, IOException?, Long) -> Unit,
) {
    /** The transport: FenreNoHandler's API role. */
    @JvmField
    val client = FenreNoHandler(
        { apiBaseUrl() as String },
        { accessToken() as String? },
        {
            checkOpen()
            awaitNetwork()
        },
        { endpoint() as ApiEndpoint? },
        refreshEndpoint,
        reportFailure,
    )

    @JvmField
    val mutex = Mutex()

    @Volatile
    var generation = 0L
        private set

    /** The account the caller began with is still the current one while this stays equal. */
    val accountId: Long
        get() = generation

    @Volatile
    var verified = false

    @Volatile
    var loginError: String? = null

    fun checkGeneration(expected: Long) {
        if (expected != generation) throw CancellationException("account changed")
    }

    /**
     * A usable access token: signed in or refreshed first when there is none, it is about to end, or
     * it is [stale]. Null when that fails, with the reason in [loginError].
     */
    suspend fun fetchToken(stale: String?): String? = try {
        awaitDomains()
        val (accountGeneration, token) = accountFetchJob(this)
        val staleToken = Ref.ObjectRef<String?>().apply { element = if (session.needsRefresh) token else stale }
        accountVerifyJob(this, accountGeneration, staleToken).also { loginError = null }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        loginError = e.message ?: "login unavailable"
        null
    }

    /**
     * Replaces the session (call under [mutex]): by its refresh token, or by a sign-in as the host
     * user. A refused refresh ends the session; its error carries the server's code.
     */
    fun refresh() {
        val refreshToken = session.refreshToken
        val reply = if (refreshToken.isNullOrBlank()) {
            val body = JSONObject().put("app_id", config.appId).put("host_uid", config.hostUid)
            client.sendRequest("POST", "/auth/api/v1/session", null, body, false)
        } else {
            client.sendRequest("POST", "/auth/api/v1/token/refresh", null, JSONObject().put("refresh_token", refreshToken), false)
        }
        if (reply.optInt("_httpStatus") == 401) {
            closeSession()
            generation += 1
        }
        session.save(FenreNoHandler.unwrapResponse(reply), session.recovered, config.appId, config.hostUid)
    }

    /** Signs in with a code ([body] as the page sends it); a success becomes the recovered account. */
    suspend fun codeLogin(body: JSONObject, versionInfo: VersionInfo? = null): JSONObject {
        awaitDomains()
        val request = JSONObject(body.toString()).put("app_id", config.appId).put("host_uid", config.hostUid)
        return mutex.withLock {
            val reply = client.sendRequest("POST", "/auth/api/v1/login/code", null, request, false, versionInfo = versionInfo)
            if (reply.optInt("code", -1) == 0) {
                session.save(FenreNoHandler.unwrapResponse(reply), true, config.appId, config.hostUid)
                generation += 1
                verified = true
                loginError = null
            }
            reply
        }
    }

    /**
     * An authenticated request: the reply's JSON with `_httpStatus`, whatever its code. A 401 renews
     * the session once and sends it again; a second one throws the server's code.
     */
    @JvmOverloads
    fun request(
        method: String,
        path: String,
        query: JSONObject? = null,
        body: JSONObject? = null,
        versionInfo: VersionInfo? = null,
        activeCall: RequestHandle? = null,
    ): JSONObject = runBlocking {
        tokenRefreshJob(this@ApiRepository) ?: throw ApiException(1002, 401, loginError ?: "login unavailable")
        val (accountGeneration, token) = accountFetchJob(this@ApiRepository)
        val reply = client.sendRequest(method, path, query, body, true, false, versionInfo, tokenSupplier(token), activeCall)
        if (reply.optInt("_httpStatus") != 401) return@runBlocking reply
        val retried = accountSyncJob(this@ApiRepository, token, accountGeneration, method, path, query, body, versionInfo, activeCall)!!
        if (retried.optInt("_httpStatus") == 401) {
            throw ApiException(retried.optInt("code", 401), 401, retried.optString("message", "unauthorized"))
        }
        retried
    }

    fun walletBalance(): WalletBalance {
        val data = FenreNoHandler.unwrapResponse(request("GET", "/wallet/api/v1/balance"))
        return WalletBalance(WalletBalanceReader.readBalance("diamond", data), WalletBalanceReader.readBalance("diamond_debt", data))
    }

    /** The account's IM credentials, or null when they cannot be had now. */
    fun fetchCredentials(): ImCredentials? = try {
        val data = FenreNoHandler.unwrapResponse(request("GET", "/message/api/v1/im/credentials"))
        ImCredentials(data.optString("user_id"), data.optString("token"), data.optInt("expire_at"), data.optString("chatroom_id"))
    } catch (e: Exception) {
        null
    }
}

class ImCredentials(val userId: String, val token: String, val expireAt: Int, val chatroomId: String) {
    /** Complete and not yet expired ([expireAt] is in epoch seconds). */
    val valid: Boolean
        get() = userId.isNotBlank() && token.isNotBlank() && expireAt * 1000L > System.currentTimeMillis()
}

/** The token provider a request sends: always [token]. */
internal fun tokenSupplier(token: String?): () -> String? = { token }
