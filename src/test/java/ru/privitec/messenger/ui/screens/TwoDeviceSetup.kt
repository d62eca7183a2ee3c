package ru.privitec.messenger.ui.screens

import android.content.Intent
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.printToString
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.repository.MessengerRepository

/**
 * What the screen tests with a second account share: accounts registered on the stub under names of
 * this run, another account's device (its own repository), the app opened on a chat, and a wait that
 * prints the screen when it fails.
 */
internal class StubAccounts(private val app: PrivitecApplication) {
    // Lazy: a stored field of this type would load PrivitecApiClient (and its server address) with the class
    val api by lazy { PrivitecApiClient(app) }
    private val tag = System.nanoTime() % 1_000_000_000

    fun register(name: String): AuthResult = runBlocking { api.register("${name}_$tag", "$name$tag", "", "pw") }

    /** The account on a second device: a repository over its own in-memory database, signed in, its socket connected. */
    fun secondDevice(account: AuthResult, db: PrivitecDatabase = Room.inMemoryDatabaseBuilder(app, PrivitecDatabase::class.java).build()) =
        MessengerRepository(db, app).also {
            runBlocking { assertTrue(it.login(account.username!!, "pw").success); it.connectSocket(account.userId!!) }
        }
}

/** MainActivity started with the `chatId` extra, as a push opens it. */
internal fun appOpenOnChat(app: PrivitecApplication, chatId: String?) = AndroidComposeTestRule(
    ActivityScenarioRule<MainActivity>(Intent(app, MainActivity::class.java).putExtra("chatId", chatId))
) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }

internal fun AndroidComposeTestRule<*, *>.await(what: String, probe: () -> Boolean) = try {
    waitUntil(60_000) { waitForIdle(); probe() }
} catch (e: Throwable) {
    throw AssertionError("$what\n" + onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
}

/**
 * A test of a class with several begins as a new start of the app: androidx's view-model factory and PrivitecDatabase keep,
 * in static fields, the first test's application and database, so a later test's MainActivity would run on the first
 * test's repository (its account, syncs and socket). Called before anything builds the repository.
 */
internal fun newProcess() {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    PrivitecDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
