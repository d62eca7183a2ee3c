/*
 * Tests MessengerViewModel against the stub server, without driving the UI. Each test registers
 * fresh accounts and seeds messages through the API client, then signs in through the view model.
 * It asserts by polling the view model's StateFlows with the await helper, which advances the main
 * looper while a collector stays subscribed. The activity, and with it the view model, is created
 * lazily on first use after newProcess and destroyed after each test.
 */
package ru.privitec.messenger.ui.viewmodel

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.ui.screens.newProcess

@RunWith(RobolectricTestRunner::class)
class MessengerViewModelTest {
    /**
     * Registers accounts and seeds messages directly, bypassing the view model.
     */
    private val api = PrivitecApiClient(ApplicationProvider.getApplicationContext())
    /**
     * Up to nine digits appended to names so that runs against the same server do not collide. For
     * example, 12345678901234 gives 678901234.
     */
    private val tag = System.nanoTime() % 1_000_000_000
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup() }
    private val vm by lazy { ViewModelProvider(activity.get())[MessengerViewModel::class.java] }

    /** Each test on a new start of the app (its own application, repository and database), as in the screen tests. */
    @Before
    fun newStart() = newProcess()

    /** The activity ends with the test, and its view model's work with it: it does not follow the next test's sign-in. */
    @After
    fun finish() {
        activity.pause().stop().destroy()
    }

    /**
     * Registers with password "pw", which signIn uses.
     */
    private fun account(name: String): AuthResult = runBlocking { api.register("${name}_$tag", "$name$tag", "", "pw") }

    private fun signIn(me: AuthResult) {
        // The callback fails the test, using the error as the message, if login is not ok.
        vm.login(me.username!!, "pw") { ok, error -> assertTrue(error, ok) }
        vm.userProfile.await { it?.id == me.userId }
    }

    /** Runs the main looper (and its clock) until the flow's value passes, subscribed meanwhile. */
    private fun <T> StateFlow<T>.await(ok: (T) -> Boolean): T {
        // Keeps a collector in viewModelScope for the whole wait. The finally block cancels it on
        // success or failure.
        val subscription = vm.viewModelScope.launch { collect {} }
        try {
            // a minute at least, as the other tests wait: the history comes over HTTP and Room on their own threads
            repeat(3000) {
                if (ok(value)) return value
                // Advances the looper clock so that delayed main-thread work can run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            throw AssertionError("still $value")
        } finally {
            subscription.cancel()
        }
    }

    @Test
    fun signInFillsChatsAndSelectChatBringsHistoryPinAndTyping() {
        val boris = account("Борис")
        val anna = account("Анна")
        runBlocking {
            api.createMessageWithServerId(anna.userId!!, boris.userId!!, "Привет")
            api.createMessageWithServerId(anna.userId!!, boris.userId!!, "Как дела?")
        }
        signIn(anna)
        // In a personal chat, the chat id is the interlocutor's user id.
        vm.chats.await { chats -> chats.any { it.id == boris.userId && it.name == boris.name } }

        vm.selectChat(boris.userId!!)
        // The history comes back in send order.
        val history = vm.messages.await { it.size == 2 }
        assertEquals(listOf("Привет", "Как дела?"), history.map { it.text })
        vm.pinMessage(history.first().id, true)
        assertEquals("Привет", vm.pinnedMessage.await { it != null }?.text)

        // Waits for Anna's socket before Boris types, so the event has a receiver.
        vm.isSocketConnected.await { it }
        val borisSocket = PrivitecSocketService().apply { connect(boris.userId!!) }
        borisSocket.isConnected.await { it }
        borisSocket.sendTyping(anna.userId!!)
        vm.isInterlocutorTyping.await { it }
        // The indicator must also clear on its own as the looper clock advances.
        vm.isInterlocutorTyping.await { !it }
        borisSocket.disconnect()
    }

    @Test
    fun searchFindsChatsAndServerUsers() {
        val vera = account("Вера")
        val veronika = account("Вероника")
        val anna = account("Анна")
        runBlocking { api.createMessageWithServerId(anna.userId!!, vera.userId!!, "Привет") }
        signIn(anna)
        vm.chats.await { chats -> chats.any { it.id == vera.userId } }

        // Both Vera's and Veronika's registrations carry the tag. Only Vera already has a chat
        // with Anna.
        vm.onSearchQueryChanged("$tag")
        val found = vm.searchResults.await { it.size >= 2 }.map { it.id }
        // The set comparison ignores order and duplicates.
        assertEquals(setOf(vera.userId, veronika.userId), found.toSet())
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
