/*
 * Drives the app's main activity through sign-up, sign-out, a failed and then a successful
 * sign-in, adding a second account and switching between the two, and a sign-in by an e-mail code,
 * all against the stub server. Each action goes through helpers that find fields and buttons by
 * their visible text. Results are checked twice: on screen through waitForText, and in the
 * activity's view model through activeName and allAccounts. The database is emptied by the first
 * rule before the second rule launches the activity, so every test starts with no signed-in
 * account.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@RunWith(RobolectricTestRunner::class)
class AuthScreenTest {
    // No account before the activity starts: getInstance keeps one database per process, which the repository already holds
    @get:Rule(order = 0)
    val noAccount = object : ExternalResource() {
        // Runs on its own thread and joins: Room refuses clearAllTables on the main thread, which
        // under Robolectric is the test's own thread. The join makes the tables empty before the
        // next rule starts the activity.
        override fun before() = thread { PrivitecDatabase.getInstance(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    }

    /**
     * Order 1 makes the launch wait for the database clear in the order-0 rule.
     */
    @get:Rule(order = 1)
    val composeRule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy because composeRule.activity exists only once the rule has launched it. The provider
     * returns the activity-scoped instance, so its state reflects what the screens do.
     */
    private val vm by lazy { ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java] }
    /**
     * Kept to at most nine digits, so logins differ between runs. For example, a nanoTime of
     * 12_345_678_901_234 gives 678_901_234.
     */
    private val tag = System.nanoTime() % 1_000_000_000

    private fun waitForText(text: String) = try {
        // On a timeout, prints the whole semantics tree at unlimited depth and then rethrows, so
        // the failure log shows the screen that was actually drawn.
        composeRule.waitUntil(60_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    } catch (e: Throwable) { println(composeRule.onRoot().printToString(Int.MAX_VALUE)); throw e }
    /**
     * Scrolls the field into view and clears any earlier input before typing, so a second attempt
     * in the same field replaces the first one.
     */
    private fun type(field: String, text: String) = composeRule.onNodeWithText(field).run { performScrollTo(); performTextClearance(); performTextInput(text) }
    private fun click(text: String) = composeRule.onNodeWithText(text).performScrollTo().performClick()
    /** The accounts block at the end of the profile tab, clicked through its action: the floating bottom bar may cover it. */
    private fun profile(text: String) {
        waitForText("Профиль")
        composeRule.onNodeWithText("Профиль").performClick()
        // Matches the vertical lazy list, which has a scroll-to-index action and a vertical range.
        // This lets an item that is not composed yet be reached; a plain performScrollTo cannot
        // find such a node.
        composeRule.onNode(hasScrollToIndexAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange)).performScrollToNode(hasText(text))
        composeRule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }
    /**
     * Every account gets the password "pw", which signIn reuses later.
     */
    private fun register(login: String, name: String) {
        click("Регистрация")
        type("Имя пользователя", login)
        type("Имя", name)
        type("Пароль", "pw")
        click("Зарегистрироваться")
    }
    private fun signIn(login: String, password: String) {
        type("Логин или телефон", login)
        type("Пароль", password)
        click("Войти")
    }
    /**
     * Idles inside the condition so that recompositions and main-thread work keep moving while
     * polling. A null name passes when there is no profile or no active one, which is the state
     * after sign-out.
     */
    private fun activeName(name: String?) = composeRule.waitUntil(60_000) { composeRule.waitForIdle(); vm.userProfile.value?.takeIf { it.isActive }?.name == name }

    @Test
    fun registerSignOutSignInAddASecondAccountAndSwitch() {
        val anna = "anna_$tag"
        register(anna, "Анна")
        waitForText("Профиль")
        activeName("Анна")

        profile("Выйти из аккаунта")
        waitForText("Войти")
        activeName(null)

        // A wrong password keeps the sign-in screen; the retry works because type clears both
        // fields first.
        signIn(anna, "wrong")
        waitForText("Неверный логин или пароль")
        signIn(anna, "pw")
        waitForText("Профиль")
        activeName("Анна")

        // "Добавить аккаунт" opens registration while Анна stays signed in, so Борис becomes a
        // second account rather than a replacement.
        profile("Добавить аккаунт")
        register("boris_$tag", "Борис")
        activeName("Борис")
        composeRule.waitUntil(60_000) { composeRule.waitForIdle(); vm.allAccounts.value.size == 2 }
        // Sorted, because the order of allAccounts is not what this checks.
        assertEquals(listOf("Анна", "Борис"), vm.allAccounts.value.map { it.name }.sorted())
        // onNodeWithText needs exactly one match, so only the inactive account may show "ВЫБРАТЬ".
        // Each click therefore switches to the other account.
        profile("ВЫБРАТЬ")
        activeName("Анна")
        profile("ВЫБРАТЬ")
        activeName("Борис")
    }

    @Test
    fun emailCodeSignsIn() {
        val email = "vera_$tag@mail.example"
        click("Почта")
        type("E-mail", email)
        click("Получить код")
        waitForText("Код отправлен на $email")
        // The stub's test endpoint returns the code it "sent" to this address; start() supplies
        // the base URL.
        val code = JSONObject(URL("${StubServer.start()}/__test/email-codes/$email").readText()).getString("code")
        type("Код из письма", code)
        click("Подтвердить")
        waitForText("Чаты")
        // The account created from the e-mail is expected to be named after the address's part
        // before the @.
        activeName("vera_$tag")
    }

    companion object {
        /**
         * Starts the stub before any rule launches an activity.
         */
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
