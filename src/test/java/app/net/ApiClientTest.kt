/*
 * Checks ApiClient domain failover: with a pool of two backend domains, requests use the first;
 * once it is closed, the next request still succeeds and the client's endpoint has moved to the
 * second domain.
 */
package app.net

import app.sync.Sdk
import backend.LiveBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val backend = LiveBackend().start()

    @After
    fun stop() = backend.stop()

    @Test
    fun aFailingDomainIsLeftForTheNextHealthyOne() {
        val first = backend.url
        val second = backend.addDomain()
        // A non-empty domain list makes Sdk give the client a domain pool.
        val sdk = Sdk(backend, listOf(first, second))
        assertEquals(0, sdk.repository.request("GET", "/wallet/api/v1/balance").getInt("code"))
        assertEquals(first, sdk.client.endpoint()!!.baseUrl)
        backend.closeDomain(first)
        // The same request succeeds after the first domain closes.
        assertEquals(0, sdk.repository.request("GET", "/wallet/api/v1/balance").getInt("code"))
        assertEquals(second, sdk.client.endpoint()!!.baseUrl)
    }
}
