/*
 * Robolectric tests that drive LiveSDK's public entry points against the local backend from
 * LiveStart and check the state those calls leave in AppContainer. Each test gets a fresh
 * LiveStart, which clears LiveSDK's initialized flag and the container slots. Tests call
 * initialize first, then work through AppContainer's HTTP client, auth store and request gate.
 * Results delivered through callbacks are awaited by running the main looper with LiveStart.until,
 * and the @After hook restores both global domain pools before stopping activities and the
 * backend.
 */
package com.zb.live.sdk

import android.net.ConnectivityManager
import android.os.Looper
import app.bridge.AppContainer
import app.bridge.DomainPools
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class LiveSDKTest {
    /**
     * JUnit builds a new test instance for each test method, so each test starts its own backend
     * and resets the SDK.
     */
    private val start = LiveStart()
    private val backend = start.backend
    private val context = start.app
    /**
     * Configs that differ only in preloadMs still count as different: initializeBuildsTheRuntime
     * shows such a change rebuilding the runtime.
     */
    private fun config(hostUid: String = "host-7", debuggable: Boolean = true, preloadMs: Long = 600L) = start.config(hostUid, debuggable, preloadMs)
    private val manager = context.getSystemService(ConnectivityManager::class.java)!!

    @After
    fun stop() {
        // Tests replace these global pools and they outlive a test, so both are put back to the
        // values the other tests expect.
        DomainPools.test = DomainPools.Pool(false, emptyList())
        DomainPools.production = DomainPools.Pool(true, emptyList())
        start.stop()
    }

    /**
     * Runs the main looper until the reference is set, for up to 15 s, then returns its value;
     * callers that reuse a reference clear it first.
     */
    private fun <T> awaitMain(result: AtomicReference<T>): T = result.also { start.until("the reply") { it.get() != null } }.get()

    @Test
    fun initializeBuildsTheRuntimeOnceReusesItForTheSameConfigAndRebuildsForAnother() {
        // A blank appId and an empty hostUid are both rejected with IllegalArgumentException, and
        // neither leaves the SDK initialized.
        assertThrows(IllegalArgumentException::class.java) { LiveSDK.initialize(context, LiveConfig(" ", "host-7", backend.url)) }
        assertThrows(IllegalArgumentException::class.java) { LiveSDK.initialize(context, config(hostUid = "")) }
        assertFalse(LiveSDK.isInitialized())
        val ready = ArrayList<Pair<Boolean, Throwable?>>()
        LiveSDK.initialize(context, config()) { ok, error -> ready.add(ok to error) }
        val client = AppContainer.requireHttpClient()
        val generation = AppContainer.generation.get()
        // The same config with another theme keeps the client and generation but takes the new
        // theme, so the theme is not part of the reuse check.
        LiveSDK.initialize(context, config(), LiveTheme.DARK) { ok, error -> ready.add(ok to error) }
        assertSame(client, AppContainer.httpClient)
        assertEquals(generation, AppContainer.generation.get())
        assertEquals(LiveTheme.DARK, AppContainer.theme)
        // A changed config closes the old client and raises the generation by one; with no theme
        // given the theme falls back to LIGHT.
        LiveSDK.initialize(context, config(preloadMs = 1L)) { ok, error -> ready.add(ok to error) }
        assertTrue(client.closed)
        assertNotSame(client, AppContainer.httpClient)
        assertEquals(generation + 1, AppContainer.generation.get())
        assertEquals(LiveTheme.LIGHT, AppContainer.theme)
        // All three calls report success with no error, the reuse included.
        assertEquals(List(3) { true to null }, ready)
        assertTrue(LiveSDK.isInitialized() && LiveSDK.isFileUploadAvailable() && LiveSDK.isR2Configured() && LiveSDK.isS3Configured())
        assertTrue(LiveSDK.isAuthReady())
    }

    @Test
    fun aCodeLoginIsRestoredByTheNextInitializeForTheSameAppAndHostUserOnly() {
        LiveSDK.initialize(context, config())
        runBlocking { AppContainer.accountClient().codeLogin(JSONObject().put("phone", "13800000000").put("code", "2468")) }
        val token = AppContainer.requireAuthStore().accessToken
        // Only preloadMs differs here, so the same app and host user find the stored login:
        // recovered is true and the token is unchanged.
        LiveSDK.initialize(context, config(preloadMs = 1L))
        assertTrue(AppContainer.requireAuthStore().recovered)
        assertEquals(token, AppContainer.requireAuthStore().accessToken)
        // A different host user gets a store that neither recovers nor has a token.
        LiveSDK.initialize(context, config(hostUid = "host-8"))
        assertFalse(AppContainer.requireAuthStore().recovered)
        assertNull(AppContainer.requireAuthStore().accessToken)
    }

    @Test
    fun debuggablePicksTheTestDomainPoolAndReleaseTheProductionOne() {
        val testDomain = backend.addDomain()
        val productionDomain = backend.addDomain()
        DomainPools.test = DomainPools.Pool(true, listOf(testDomain))
        DomainPools.production = DomainPools.Pool(true, listOf(productionDomain))
        LiveSDK.initialize(context, config())
        // awaitDomains waits for the client to settle on a domain; a debuggable config settles on
        // the test pool's entry.
        runBlocking { AppContainer.requireHttpClient().awaitDomains() }
        assertEquals(testDomain, AppContainer.requireHttpClient().currentBaseUrl())
        LiveSDK.initialize(context, config(debuggable = false))
        runBlocking { AppContainer.requireHttpClient().awaitDomains() }
        assertEquals(productionDomain, AppContainer.requireHttpClient().currentBaseUrl())
        // With the production pool's flag set to false, a release initialize is refused; preloadMs
        // = 1L makes the config differ from the current one so it is not simply reused.
        DomainPools.production = DomainPools.Pool(false, listOf(productionDomain))
        assertThrows(IllegalArgumentException::class.java) { LiveSDK.initialize(context, config(debuggable = false, preloadMs = 1L)) }
    }

    @Test
    fun getWalletBalanceReportsTheServersBalanceAndAFailureWhenTheFetchFails() {
        // Before initialize the balance call throws at once instead of calling back.
        assertThrows(IllegalStateException::class.java) { LiveSDK.getWalletBalance { _, _, _ -> } }
        LiveSDK.initialize(context, config())
        AppContainer.accountClient().request("GET", "/wallet/api/v1/balance")
        // The backend user is found by the auth store's recoveredUserId, and its balances are set
        // directly on the backend.
        val user = backend.user(AppContainer.requireAuthStore().recoveredUserId.toLong())
        user.diamond = 120L
        user.diamondDebt = 15L
        val balance = AtomicReference<Triple<Int, String, WalletBalance?>>()
        LiveSDK.getWalletBalance { code, message, data -> balance.set(Triple(code, message, data)) }
        // Code 0 and "ok", with diamond 120 and diamondDebt 15 carried into WalletBalance(120,
        // 15).
        assertEquals(Triple(0, "ok", WalletBalance(120L, 15L)), awaitMain(balance))
        backend.signOut(user.id)
        // Cleared so awaitMain waits for the second reply rather than returning the first.
        balance.set(null)
        LiveSDK.getWalletBalance { code, message, data -> balance.set(Triple(code, message, data)) }
        // Once the backend has signed the user out, the fetch reports a nonzero code and no data.
        awaitMain(balance).let { (code, _, data) -> assertTrue(code != 0 && data == null) }
    }

    @Test
    fun backCloseAndTheContainersEventsGoThroughTheActiveContainer() {
        // With no container attached, back is not handled, whether or not the SDK is initialized.
        assertFalse(LiveSDK.handleBack())
        LiveSDK.initialize(context, config())
        assertFalse(LiveSDK.handleBack())
        // A stand-in container: it claims the slot and registers its back and close hooks as the fragment does.
        val events = ArrayList<String>()
        val container = androidx.fragment.app.Fragment()
        assertTrue(AppContainer.attachContainer(container))
        AppContainer.backHandler = { events.add("back") }
        // The hook reads containerCallback when it runs, so it reaches the callback set on the
        // next line.
        AppContainer.pageHook = { AppContainer.containerCallback?.onRequestClose() }
        LiveSDK.setContainerCallback(object : LiveContainerCallback {
            override fun onRequestClose() {
                events.add("close")
            }
        })
        // handleBack reports true once a container holds the slot and runs its back handler.
        assertTrue(LiveSDK.handleBack())
        LiveSDK.close()
        assertEquals(listOf("back", "close"), events)
        // While the attached container holds the slot, createFragment throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { LiveSDK.createFragment() }
    }

    @Test
    fun losingTheDefaultNetworkHoldsRequestsUntilANetworkValidates() {
        // The pool holds the backend's own URL, so health probes reach it and are counted in its
        // log.
        DomainPools.test = DomainPools.Pool(true, listOf(backend.url))
        LiveSDK.initialize(context, config())
        runBlocking { AppContainer.requireHttpClient().awaitDomains() }
        // Baselines for the probe-interval wait and the count of health probes.
        val probed = System.currentTimeMillis()
        val probes = backend.log.count { it == "GET /health 200" }
        shadowOf(manager).setDefaultNetworkActive(false)
        start.validate()
        shadowOf(Looper.getMainLooper()).idle()
        val reply = AtomicReference<JSONObject>()
        // On its own thread, because the request blocks at the gate until a network validates.
        val request = thread { reply.set(AppContainer.accountClient().request("GET", "/wallet/api/v1/balance")) }
        // A pending gate job and a thread in TIMED_WAITING show that the request is held and not
        // yet sent.
        start.until("the request held at the gate") { AppContainer.requestGate.pending?.isActive == true && request.state == Thread.State.TIMED_WAITING }
        assertTrue(backend.log.none { it.startsWith("GET /wallet") })
        // The client probes its pool again once 300 ms have passed since it last did.
        start.until("the probe interval") { System.currentTimeMillis() - probed >= 300L }
        shadowOf(manager).setDefaultNetworkActive(true)
        start.validate()
        shadowOf(Looper.getMainLooper()).idle()
        // Validation releases the gate; the join is bounded at 5 s so a stuck request fails the
        // test instead of hanging it.
        request.join(5_000L)
        assertEquals(0, reply.get().getInt("code"))
        runBlocking { AppContainer.requireHttpClient().awaitDomains() }
        // Releasing the gate after the 300 ms interval causes exactly one more health probe.
        assertEquals(probes + 1, backend.log.count { it == "GET /health 200" })
    }
}
