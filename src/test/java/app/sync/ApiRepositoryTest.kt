/*
 * Builds the API client and repository as the SDK does, against a local LiveBackend, and checks
 * the authenticated request path. The first request opens a session; a token near its end is
 * refreshed before the request; a 401 leads to one refresh and a single retry; a second 401 fails
 * and clears the session. Other tests cover code login persistence, the wallet reply, the chat
 * event stream and file upload. backend.log records each request as "METHOD path status", and tail
 * reads its last entries.
 */
package app.sync

import android.net.ConnectivityManager
import api.ApiException
import api.RequestHandle
import app.bridge.HttpClientAction
import app.bridge.HttpClientHook
import app.bridge.SdkRuntimeTask
import app.bridge.SessionCloseTask
import app.net.ApiClient
import app.net.DomainPoolConfig
import backend.LiveBackend
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import datastore.HttpClientTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The API client and the account store as LiveSDK.initialize builds them, against the stub backend. */
internal class Sdk(backend: LiveBackend, domains: List<String> = emptyList()) {
    val context = RuntimeEnvironment.getApplication()
    val config = LiveConfig("app-1", "host-7", backend.url, debuggable = true)
    val authStore = AuthStore(context)
    /**
     * A domain pool only when domains are given; otherwise null and the client uses the configured
     * base URL.
     */
    private val pool = domains.takeIf { it.isNotEmpty() }?.let { DomainPoolConfig("live", it, "", "/health", 1_500L, 300L, 2, 60_000L) }
    private val manager = context.getSystemService(ConnectivityManager::class.java)
    val client = ApiClient(context, config.apiBaseUrl, {}, SessionCloseTask(1L, manager, 1), CoroutineScope(SupervisorJob()), pool, null, true)
    val repository = ApiRepository(
        config, authStore, HttpClientHook(client, 3), HttpClientHook(client, 4), HttpClientTask(client, null, 1),
        HttpClientHook(client, 5), SdkRuntimeTask(0, 1L, config, authStore), SessionCloseTask(1L, authStore, 0),
        HttpClientHook(client, 0), HttpClientAction(1, client), client::reportFailure,
    )
}

@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    private val backend = LiveBackend().start()
    private val sdk = Sdk(backend)
    private val repository = sdk.repository

    @After
    fun stop() = backend.stop()

    /**
     * The logged-in account's id, read from the auth store as a number.
     */
    private fun userId() = sdk.authStore.recoveredUserId.toLong()

    private fun tail(count: Int) = backend.log.takeLast(count)

    @Test
    fun anAuthenticatedRequestAnswersTheReplyWithItsStatusWhateverItsCode() {
        val reply = repository.request("GET", "/wallet/api/v1/balance")
        // The first request opens a session before the call itself.
        assertEquals(listOf("POST /auth/api/v1/session 200", "GET /wallet/api/v1/balance 200"), backend.log)
        assertEquals(0, reply.getInt("code"))
        // The reply carries the HTTP status under _httpStatus.
        assertEquals(200, reply.getInt("_httpStatus"))
        // Room 9 is not open: the server answers 404 with code 6001, returned as a reply rather
        // than thrown.
        val refused = repository.request("POST", "/room/api/v1/rooms/9/enter", body = JSONObject())
        assertEquals(6001, refused.getInt("code"))
        assertEquals(404, refused.getInt("_httpStatus"))
    }

    @Test
    fun aTokenAboutToEndIsRefreshedBeforeTheRequest() {
        // With a 20-second lifetime, the token from the first request counts as about to end by
        // the second, so a refresh comes first.
        backend.accessTtlSec = 20L
        repository.request("GET", "/wallet/api/v1/balance")
        val before = sdk.authStore.accessToken
        assertEquals(200, repository.request("GET", "/wallet/api/v1/balance").getInt("_httpStatus"))
        assertEquals(listOf("POST /auth/api/v1/token/refresh 200", "GET /wallet/api/v1/balance 200"), tail(2))
        assertTrue(before != sdk.authStore.accessToken)
    }

    @Test
    fun a401RenewsTheSessionOnceAndSendsTheRequestAgain() {
        repository.request("GET", "/wallet/api/v1/balance")
        // Ends access tokens on the server while refresh still works.
        backend.endAccessTokens()
        assertEquals(0, repository.request("GET", "/wallet/api/v1/balance").getInt("code"))
        assertEquals(
            listOf("GET /wallet/api/v1/balance 401", "POST /auth/api/v1/token/refresh 200", "GET /wallet/api/v1/balance 200"),
            tail(3),
        )
    }

    @Test
    fun aSecond401FailsWithTheServersCodeAndEndsTheSession() {
        repository.request("GET", "/wallet/api/v1/balance")
        // Signing out makes the refresh fail too.
        backend.signOut(userId())
        try {
            repository.request("GET", "/wallet/api/v1/balance")
            fail("a refused session must fail the request")
        } catch (e: ApiException) {
            // The exception carries the server's code and HTTP status.
            assertEquals(40101, e.code)
            assertEquals(401, e.httpStatus)
        }
        assertEquals(listOf("GET /wallet/api/v1/balance 401", "POST /auth/api/v1/token/refresh 401"), tail(2))
        // The failed refresh clears the stored access token.
        assertNull(sdk.authStore.accessToken)
    }

    @Test
    fun codeLoginStoresTheSessionWhereTheNextStartRestoresIt() {
        val account = repository.accountId
        // codeLogin suspends, so it runs under runBlocking.
        val reply = runBlocking { repository.codeLogin(JSONObject().put("phone", "13800000000").put("code", "2468")) }
        assertEquals(0, reply.getInt("code"))
        assertTrue(sdk.authStore.recovered)
        assertTrue(account != repository.accountId)
        // A new AuthStore reads the same preferences, as the next start would.
        val saved = AuthStore(sdk.context).prefs
        assertTrue(saved.getBoolean("auth.recovered_account", false))
        assertEquals("app-1", saved.getString("auth.recovered_app_id", null))
        assertEquals("host-7", saved.getString("auth.recovered_host_uid", null))
        assertEquals(sdk.authStore.accessToken, saved.getString("auth.access_token", null))
        // The stored user's nickname here is the phone number.
        assertEquals("13800000000", JSONObject(saved.getString("auth.recovered_user_json", null)!!).getString("nickname"))
    }

    @Test
    fun theWalletBalanceComesBackAsDiamondAndDebt() {
        runBlocking { repository.codeLogin(JSONObject().put("phone", "13800000001").put("code", "1357")) }
        backend.user(userId()).apply {
            diamond = 120L
            diamondDebt = 15L
        }
        // The balance maps to WalletBalance(diamond, debt).
        assertEquals(WalletBalance(120L, 15L), repository.walletBalance())
    }

    @Test
    fun theChatStreamDeliversConnectedThenEachEventUntilCancelled() {
        val token = runBlocking { repository.fetchToken(null) }!!
        val events = LinkedBlockingQueue<String>()
        val handle = RequestHandle()
        // streamChat blocks until cancelled, so it runs on its own thread; runCatching discards
        // what the cancellation throws.
        val reader = thread {
            runCatching { repository.client.streamChat(token, null, handle, null) { type, data -> events.add("$type $data") } }
        }
        // poll answers null after 5 seconds, which fails the assertion.
        assertEquals("connected {}", events.poll(5, TimeUnit.SECONDS))
        backend.sendChat(userId(), "message", JSONObject().put("text", "hi"))
        assertEquals("message {\"text\":\"hi\"}", events.poll(5, TimeUnit.SECONDS))
        handle.cancel()
        reader.join(5_000L)
        // Cancelling the handle ends the reader within the join timeout.
        assertFalse(reader.isAlive)
        backend.sendChat(userId(), "message", JSONObject().put("text", "late"))
        // No event arrives after cancelling, checked over 300 ms.
        assertNull(events.poll(300, TimeUnit.MILLISECONDS))
    }

    @Test
    fun uploadingALocalFileAnswersTheServersDataObject() {
        val file = File.createTempFile("note", ".txt").apply { writeText("hello upload") }
        runBlocking { repository.fetchToken(null) }
        val data = repository.client.uploadFile(file, "chat", "text/plain", null)
        assertEquals(file.name, data.getString("name"))
        // "hello upload" is 12 characters, 12 bytes.
        assertEquals(12L, data.getLong("size"))
        assertEquals("chat", data.getString("purpose"))
        // Fetches the stored file at the url the server returned.
        val stored = OkHttpClient().newCall(Request.Builder().url(backend.url + data.getString("url")).build()).execute()
        assertEquals("hello upload", stored.body!!.string())
    }
}
