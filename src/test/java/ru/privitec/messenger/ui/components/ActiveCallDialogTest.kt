/*
 * Checks the call dialog end to end on a stub server. The app is signed in through its view model
 * and talks to a second account that the test drives directly with a PrivitecSocketService. The
 * test sends call signals from that socket, clicks the dialog's buttons through the compose rule,
 * and uses until to wait both for screen text and for the statuses and offers the second socket
 * receives. The sequence covers an answered call, its end from the other side, and an outgoing
 * call that the other side rejects.
 */
package ru.privitec.messenger.ui.components

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/** Two accounts on the stub: the app signed in as Борис, the other device (Анна) is a socket here. */
@RunWith(RobolectricTestRunner::class)
class ActiveCallDialogTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * One suffix per test instance, shared by both logins, so each run registers fresh accounts.
     */
    private val tag = System.nanoTime() % 1_000_000_000

    private fun account(name: String) = runBlocking { PrivitecApiClient(composeRule.activity).register("${name}_$tag", name, "", "pw") }
    /**
     * Counts matching nodes instead of asserting, so it can be polled without throwing.
     */
    private fun shows(text: String) = composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    // the main looper's clock is advanced too: the app's coroutines on Main wait on it
    private fun until(ok: () -> Boolean) = composeRule.waitUntil(60_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ok() }

    @Test
    fun incomingCallIsAnsweredAndEndedAndADeclinedCallClosesTheCallersDialog() {
        val boris = account("Борис")
        val anna = account("Анна")
        // Taken from the activity's ViewModelStore, so it is the same view model the screens use.
        val vm = ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java]
        vm.login(boris.username!!, "pw") { _, _ -> }
        until { vm.socketService.isConnected.value }
        // The socket listeners append here while until reads; copy-on-write lists allow that
        // across threads.
        val annaStatus = CopyOnWriteArrayList<String>()
        val annaOffers = CopyOnWriteArrayList<String>()
        val annaPhone = PrivitecSocketService().apply {
            setCurrentUserName("Анна")
            setOnCallStatusListener { annaStatus += it.optString("status") }
            setOnIncomingCallListener { annaOffers += it.optString("from") }
            connect(anna.userId!!)
        }
        until { annaPhone.isConnected.value }

        // Анна звонит: у Бориса поверх экрана входящий звонок, он принимает
        annaPhone.emitCallSignal(boris.userId!!)
        until { shows("Входящий звонок") }
        composeRule.onNodeWithText("Анна").assertExists()
        composeRule.onNodeWithContentDescription("Принять звонок").performClick()
        // Accepting the call is reported back to the caller's socket as an accepted status.
        until { "accepted" in annaStatus }
        composeRule.onNodeWithText("Идёт звонок").assertExists()

        // Анна завершает: диалог Бориса закрывается и сообщает о конце
        annaPhone.emitCallSignal(boris.userId!!, "audio", "end")
        until { shows("Звонок завершён") }
        // Moves the compose clock past the time the end notice stays up, so the dialog can close.
        composeRule.mainClock.advanceTimeBy(1300)
        until { !shows("Звонок завершён") && "ended" in annaStatus }

        // Борис звонит Анне из её профиля, Анна отклоняет: диалог звонящего закрывается
        runBlocking { PrivitecApiClient(composeRule.activity).createMessageWithServerId(boris.userId!!, anna.userId!!, "Позвони мне") }
        until { shows("Позвони мне") }
        composeRule.onNodeWithText("Позвони мне").performClick()
        until { shows("Анна") }
        // The name can match more than one node; clicking the first opens the profile that holds
        // the call button.
        composeRule.onAllNodesWithText("Анна").onFirst().performClick()
        until { shows("Позвонить") }
        composeRule.onNodeWithText("Позвонить").performClick()
        // The offer reaches the second socket with the caller's id in from.
        until { boris.userId in annaOffers }
        composeRule.onNodeWithText("Вызов…").assertExists()
        annaPhone.respondToCall(boris.userId!!, "rejected")
        until { shows("Звонок завершён") }
        composeRule.mainClock.advanceTimeBy(1300)
        until { !shows("Вызов…") && !shows("Звонок завершён") }
        annaPhone.disconnect()
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
