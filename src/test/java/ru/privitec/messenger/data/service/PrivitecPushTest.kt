/*
 * Runs the app's push handling against a stub server that is started once for the class. The tests
 * register accounts through the API client, sign one in through the repository and feed the
 * Firebase messaging service hand-built messages. Results are read back from the shadow
 * notification manager, the repository's in-app notification flow, the socket state and the stub's
 * test endpoint. eventually polls for anything that arrives asynchronously.
 */
package ru.privitec.messenger.data.service

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.repository.MessengerRepository
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrivitecPushTest {
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    private val api by lazy { PrivitecApiClient(app) } // a field of its type would load its companion before the stub runs
    /**
     * Created through Robolectric so the service has its lifecycle and context; the tests call its
     * callbacks directly.
     */
    private val fcm = Robolectric.setupService(PrivitecFirebaseMessagingService::class.java)

    /** Registers an account on the stub; returns its id and login. */
    private fun account(name: String): Pair<String, String> = runBlocking {
        // The nanoTime suffix keeps logins distinct across tests and runs on the same stub, e.g.
        // "анна_123456789".
        val login = "${name.lowercase()}_${System.nanoTime() % 1_000_000_000}"
        api.register(login, name, "", "pw").userId!! to login
    }

    /**
     * Calls probe every 100 ms until it returns non-null, then returns that value; after 60 s
     * withTimeout throws and fails the test.
     */
    private fun <T : Any> eventually(probe: suspend () -> T?): T = runBlocking {
        withTimeout(60_000) {
            var value = probe()
            while (value == null) { delay(100); value = probe() }
            value
        }
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * The data payload the service reads. chatId also keys the notification, which the reply test
     * looks up by chatId.hashCode(), so it must be the other account's id there.
     */
    private fun push(chatId: String) = RemoteMessage.Builder("privitec").setData(mapOf(
        "type" to "new_message", "chatId" to chatId, "title" to "Борис", "body" to "Ты тут?", "messageId" to "m1"
    )).build()

    @Test
    fun aPushIsANotificationWhoseReplyReachesTheChat() {
        val (anna, annaLogin) = account("Анна")
        val (boris, _) = account("Борис")
        assertTrue(runBlocking { app.repository.login(annaLogin, "pw") }.success)

        fcm.onMessageReceived(push(boris))

        val posted = notifications.getNotification(boris.hashCode())
        assertEquals("Ты тут?", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(boris, shadowOf(posted.contentIntent).savedIntent.getStringExtra("chatId"))
        val reply = posted.actions.single()

        val answer = Intent()
        // The reply text is stored under key_text_reply, the key the reply action's receiver is
        // expected to read.
        RemoteInput.addResultsToIntent(reply.remoteInputs, answer, Bundle().apply { putCharSequence("key_text_reply", "Да, тут") })
        reply.actionIntent.send(app, 0, answer)
        // Runs the queued main-looper work so the reply action's intent is handled before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals("Отправлено", notifications.getNotification(boris.hashCode()).extras.getString(Notification.EXTRA_TITLE))
        eventually { runBlocking { api.fetchMessages(anna, boris) }.find { it.text == "Да, тут" } }
    }

    @Test
    fun withTheAppInFrontAPushIsTheInAppBanner() {
        Robolectric.setupContentProvider(InitializationProvider::class.java) // the manifest's providers, as a device starts them
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val banners = mutableListOf<MessengerRepository.InAppNotification>()
        // Unconfined starts the collector on this thread at once, so it is subscribed before the
        // push is delivered.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { app.repository.getInAppNotifications().collect { banners += it } }

        fcm.onMessageReceived(push("chat-1"))

        collecting.cancel()
        assertEquals("Ты тут?", banners.single().text)
        // With an activity in front, the push goes only to the banner flow and no system
        // notification is posted.
        assertTrue(notifications.allNotifications.isEmpty())
        // The process lifecycle outlives the test: back to the background for the tests after it
        activity.pause().stop().destroy()
        // Advancing the main clock by a second lets the process lifecycle's delayed move to the
        // background be dispatched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun theKeepAliveServiceRunsInTheForegroundAndReconnectsTheSocket() {
        val (_, annaLogin) = account("Анна")
        assertTrue(runBlocking { app.repository.login(annaLogin, "pw") }.success)
        app.repository.socketService.disconnect()

        val service = Robolectric.buildService(PrivitecPushService::class.java).create().startCommand(0, 1)

        assertEquals("Служба онлайн-связи активна", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        // takeIf turns false into null, so eventually keeps polling until the socket reports that
        // it is connected.
        eventually { app.repository.isSocketConnected.value.takeIf { it } }
        service.destroy() // switched off in the settings (push_service_enabled): it does not start itself again
        assertNull(shadowOf(app).peekNextStartedService())
    }

    @Test
    fun aNewTokenIsStoredOnTheServerForTheAccount() {
        val (anna, annaLogin) = account("Анна")
        assertTrue(runBlocking { app.repository.login(annaLogin, "pw") }.success)

        fcm.onNewToken("fcm-token-$anna")

        // The stub's test endpoint lists the tokens stored for an account, under the base URL in
        // the privitec.server property. The read is retried until the new token appears.
        eventually { URL("${System.getProperty("privitec.server")}/__test/fcm-tokens/$anna").readText().takeIf { "fcm-token-$anna" in it } }
    }

    @After
    fun disconnect() = app.repository.socketService.disconnect()

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
