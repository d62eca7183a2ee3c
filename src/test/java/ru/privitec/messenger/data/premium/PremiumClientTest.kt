/*
 * Checks PremiumClient against the stub server. It covers creating a month payment, its pending id
 * and status, and rejecting confirmation URLs that are not https on the provider's host. It also
 * covers activation once the server marks the payment paid, and how a refused or missing token
 * surfaces.
 */
package ru.privitec.messenger.data.premium

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.AccountSessionRequired
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.security.AuthSessionStore

@RunWith(RobolectricTestRunner::class)
class PremiumClientTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val premium = PremiumClient(context)
    private fun signUp() = runBlocking { PrivitecApiClient(context).register("p_${System.nanoTime() % 1_000_000_000}", "П", "", "pw").userId!! }
    /**
     * Posts to the server's /__test/ routes to change what it does for the following calls; the
     * response is closed unread.
     */
    private fun testRoute(path: String, json: String) =
        OkHttpClient().newCall(Request.Builder().url("${PrivitecApiClient.BASE_URL}/__test/$path").post(json.toRequestBody()).build()).execute().close()

    @Test
    fun paymentUrlMustBeTheProvidersHttpsAddress() = runBlocking {
        val uid = signUp()
        val payment = premium.create(uid, "month")
        assertTrue(payment.url.startsWith("https://yoomoney.ru/"))
        assertEquals(payment.id, premium.pending(uid))
        assertEquals("pending", premium.paymentStatus(uid, payment.id))

        // The first URL is plain http, and the second only begins with the provider's host name
        // before another domain. create must throw IllegalArgumentException for both.
        for (url in listOf("http://yoomoney.ru/pay", "https://yoomoney.ru.evil.example/pay")) {
            testRoute("payments/confirmation-url", """{"url":"$url"}""")
            assertThrows(IllegalArgumentException::class.java) { runBlocking { premium.create(uid, "month") } }
        }
        // The rejected attempts leave the earlier payment's id as the pending one.
        assertEquals(payment.id, premium.pending(uid))

        testRoute("payments/${payment.id}/paid", "{}")
        val status = premium.status(uid)
        assertTrue(status.active)
        // A paid month plan reports 30 days left.
        assertEquals(30, status.daysLeft)
    }

    @Test
    fun unauthorizedTurnsIntoAccountSessionRequired() {
        val uid = signUp()
        // A stored token the server refuses, and below it no stored token at all, both end in
        // AccountSessionRequired.
        AuthSessionStore(context).save(uid, "expired")
        assertThrows(AccountSessionRequired::class.java) { runBlocking { premium.status(uid) } }
        AuthSessionStore(context).remove(uid)
        assertThrows(AccountSessionRequired::class.java) { runBlocking { premium.status(uid) } }
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
