/*
 * Tests the settings tab against StubServer with a real MainActivity. openSettingsAt opens the tab
 * and scrolls its vertical list to a row, and signUp registers an account through the app's own
 * repository so the app is signed in. The view model and preference singletons
 * (AppearancePreferences, PrivitecPalette, PrivitecSecurityManager) are read or reset directly to
 * check what a tap stored. The PIN test closes the rule's activity and relaunches it with the
 * startup providers and init calls to simulate a fresh start. Waits that need delayed work advance
 * the main looper's clock.
 */
package ru.privitec.messenger.ui.screens

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.data.security.AuthSessionStore
import ru.privitec.messenger.data.security.PrivitecSecurityManager
import ru.privitec.messenger.ui.theme.AppearancePreferences
import ru.privitec.messenger.ui.theme.PrivitecPalette
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, since the activity belongs to the running rule.
     */
    private val app get() = composeRule.activity.application as PrivitecApplication
    private val api by lazy { PrivitecApiClient(app) }
    /**
     * Each call gives a fresh login. For example, "eva" with a nanoTime of 12_345_678_901_234
     * becomes "eva_678_901_234".
     */
    private fun login(name: String) = "${name}_${System.nanoTime() % 1_000_000_000}"

    /** This app's account, registered through the repository as sign-up does. */
    private fun signUp(login: String): String {
        // Going through app.repository signs the app in. The wait then confirms that the view
        // model's profile switched to the new user.
        val uid = runBlocking { app.repository.register(login, "Ева", "", "pw") }.userId!!
        composeRule.waitUntil(10_000) { ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java].userProfile.value?.id == uid }
        return uid
    }

    /**
     * With present = false, it waits for the text to disappear instead.
     */
    private fun waitForText(text: String, present: Boolean = true) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    /** Waits with the main looper's clock running, as the view model's work needs it. */
    private fun awaitWithClock(ok: () -> Boolean) = composeRule.waitUntil(10_000) {
        // Advancing the clock by 100 ms runs delayed tasks as well, which idle() alone would not
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        ok()
    }

    private fun openSettingsAt(text: String) {
        composeRule.onNodeWithText("Настройки").performClick()
        // Only the vertical list matches; other scrollables lack the vertical axis range.
        composeRule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
            .performScrollToNode(hasText(text))
    }

    @Test
    fun readReceiptsSwitchedOffAreNotSentWhenAChatOpens() {
        val me = signUp(login("eva"))
        val peer = runBlocking { api.register(login("ivan"), "Иван", "", "pw") }.userId!!
        runBlocking { api.createMessageWithServerId(me, peer, "Привет") }
        // Reads the server's unread count of the first chat; this account has only the one chat.
        fun unread() = JSONArray(URL("${PrivitecApiClient.BASE_URL}/chats/$me").readText()).getJSONObject(0).getInt("unreadCount")
        val viewModel = ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java]
        openSettingsAt("Отправлять отметки прочтения")
        // the behaviour switches share one column: read receipts is the fifth; it is clicked through
        // its action, as the floating bottom bar may cover it
        val receipts = composeRule.onAllNodes(isToggleable() and hasAnySibling(hasText("Отправлять отметки прочтения")))[4]
        receipts.performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The preference must be written before the chat is opened.
        composeRule.waitUntil(5_000) { !AppearancePreferences.bool("read_receipts") }
        composeRule.runOnIdle { viewModel.selectChat(peer) }
        // the chat is read (its messages shown) before they are synced from the server
        awaitWithClock { viewModel.messages.value.any { it.text == "Привет" } }
        // With read receipts off, opening the chat leaves the server's unread count at 1.
        assertEquals(1, unread())

        // Switches read receipts back on.
        receipts.performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitUntil(5_000) { AppearancePreferences.bool("read_receipts") }
        composeRule.runOnIdle { viewModel.selectChat(peer) }
        // Reopening the chat now clears the unread count.
        awaitWithClock { unread() == 0 }
    }

    @Test
    fun aChosenPaletteIsAppliedAndRestoredAtStart() {
        openSettingsAt("Океан")
        composeRule.onNodeWithText("Океан").performClick()
        // Choosing the theme at index 1 makes its accent the current neonYellow.
        composeRule.runOnIdle { assertEquals(PrivitecPalette.themes[1].accent, neonYellow) }
        // a new start: the palette object begins at its defaults and the application opens the preferences
        PrivitecPalette.set(0, 0.38f, false)
        // init reads the stored choice and reapplies it, bringing back index 1.
        AppearancePreferences.init(app)
        assertEquals(1, PrivitecPalette.selectedIndex)
        assertEquals(PrivitecPalette.themes[1].accent, neonYellow)
        // Leaves the palette at its defaults for later tests.
        PrivitecPalette.set(0, 0.38f, false)
    }

    @Test
    fun aPinIsSetOnlyWhenRepeatedAndAWrongOneIsRefused() {
        openSettingsAt("PIN-код для входа")
        composeRule.onNodeWithText("PIN-код для входа").performClick()
        "12341235".forEach { composeRule.onNodeWithText("$it").performClick() }
        assertEquals("PIN-коды не совпадают", ShadowToast.getTextOfLatestToast())
        assertFalse(PrivitecSecurityManager.isPinSet.value)
        "12341234".forEach { composeRule.onNodeWithText("$it").performClick() }
        assertTrue(PrivitecSecurityManager.isPinSet.value)
        // Only the PIN from the matching pair, 1234, is accepted.
        assertFalse(PrivitecSecurityManager.checkPin("1235"))
        assertTrue(PrivitecSecurityManager.checkPin("1234"))
    }

    @Test
    fun aSetPinIsAskedForAtStartAndOnReturnUntilSwitchedOff() {
        // Captured while the rule's activity is alive, because the getter would read
        // composeRule.activity after that activity is closed.
        val app = app
        signUp(login("lena"))
        openSettingsAt("PIN-код для входа")
        composeRule.onNodeWithText("PIN-код для входа").performClick()
        "12341234".forEach { composeRule.onNodeWithText("$it").performClick() }
        fun enter(pin: String) = pin.forEach { composeRule.onNodeWithText("$it").performClick() }
        // tabsShown(true) waits for the tabs and for the PIN prompt to be gone; tabsShown(false)
        // waits for the reverse.
        fun tabsShown(shown: Boolean) = waitForText("Настройки", shown).also { waitForText("Введите PIN-код", !shown) }

        // a new start: the manifest's providers (the process lifecycle), the application's init, the activity
        composeRule.activityRule.scenario.close()
        // Runs the androidx startup providers, such as the process lifecycle, as a real start
        // would.
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The security manager reads the stored PIN again.
        PrivitecSecurityManager.init(app)
        // use() closes the relaunched scenario when the block ends.
        ActivityScenario.launch(MainActivity::class.java).use { start ->
            tabsShown(false)
            enter("1235")
            // The wrong PIN shows a toast, and the prompt stays up.
            assertEquals("Неверный PIN-код", ShadowToast.getTextOfLatestToast())
            tabsShown(false)
            enter("1234")
            tabsShown(true)

            // back from the background
            start.moveToState(Lifecycle.State.CREATED)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            start.moveToState(Lifecycle.State.RESUMED)
            tabsShown(false)
            enter("1234")

            // switched off: the next start opens on the tabs
            openSettingsAt("PIN-код для входа")
            // Tapping the PIN row while a PIN is set switches it off.
            composeRule.onNodeWithText("PIN-код для входа").performClick()
            PrivitecSecurityManager.init(app)
            // After init and recreate, the app opens straight on the tabs.
            start.recreate()
            tabsShown(true)
        }
        // The process lifecycle outlives the test: back to the background for the tests after it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    @Test
    fun privacyChipsChooseNothingWhileTheSettingsAreNotLoadedAndStillTakeATap() {
        val uid = signUp(login("olga"))
        // Removes the stored session, so the privacy settings cannot load.
        AuthSessionStore(app).remove(uid) // no session: the privacy settings do not load
        openSettingsAt("Кто видит телефон")
        waitForText("Подтвердите вход в аккаунт, чтобы продолжить.")
        // A chip without the Selected property counts as not selected.
        fun noneSelected() = composeRule.onAllNodes(hasText("Все") or hasText("Никто")).fetchSemanticsNodes()
            .none { it.config.getOrElse(SemanticsProperties.Selected) { false } }
        assertTrue(noneSelected())
        // Taps the first "Никто" chip. The tap is taken, yet nothing becomes selected while the
        // settings are not loaded.
        composeRule.onAllNodes(hasText("Никто"))[0].performSemanticsAction(SemanticsActions.OnClick)
        composeRule.waitForIdle()
        assertTrue(noneSelected())
    }

    @Test
    fun devicesScreenListsTheSessionsAndEndsAnotherOne() {
        val login = login("dina")
        val uid = signUp(login)
        // Logs in again through the API client, which creates a second session.
        runBlocking { api.login(login, "pw") } // a second session; its token is now the stored one
        openSettingsAt("Устройства и активные сессии")
        composeRule.onNodeWithText("Устройства и активные сессии").performClick()
        waitForText("Активное устройство")
        // The first tap is on the session item; the last matching node, which appears after it,
        // confirms the action.
        composeRule.onAllNodesWithText("Завершить сеанс")[0].performClick()
        composeRule.onAllNodesWithText("Завершить сеанс").onLast().performClick()
        waitForText("Активное устройство", present = false)
        // Asks the server for this user's sessions. Exactly one must remain, and it must be the
        // current one.
        val items = runBlocking { SecureAuthClient(app).call("sessions", null, uid) }.getJSONArray("items")
        assertEquals(1, items.length())
        assertTrue(items.getJSONObject(0).getBoolean("current"))
    }

    @Test
    fun updateCheckReportsTheServersVersionAndHandsTheApkToTheInstaller() {
        openSettingsAt("Проверить обновления PRIVITEC")
        composeRule.onNodeWithText("Проверить обновления PRIVITEC").performClick()
        // The version text comes from the server's update answer.
        waitForText("⚡ Найдена новая версия: v1.1.0!")
        composeRule.onNodeWithText("Обновить до v1.1.0").performClick()
        waitForText("APK загружен")
        // Robolectric records the install intent instead of starting an installer.
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The standard MIME type for an APK.
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
