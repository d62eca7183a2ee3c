/*
 * Two accounts on StubServer: the app's own repository is signed in as the second, and a separate
 * repository over an in-memory database is the first account's other device. The app opens on the
 * chat with the first account. Streak invites and messages travel between the two repositories
 * over their sockets, and the streak screen's day count, counters for both sides and wardrobe
 * choices are read from the UI. The streak's day and last date are set by rewriting the chat row
 * in the app's database directly.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.local.PrivitecDatabase

/** Анна (второй репозиторий над своей базой) зовёт в серию; Борис в приложении принимает. */
@RunWith(RobolectricTestRunner::class)
class StreakScreenTest {
    /**
     * The test application, already created by Robolectric, with its repository.
     */
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    /**
     * Property initializers run in order, so the static reset happens before anything below builds
     * a repository.
     */
    init { newProcess() }
    private val accounts = StubAccounts(app)
    private val anna = accounts.register("anna")
    private val boris = accounts.register("boris")

    init {
        // The app's repository signs in as the second account before the rule starts the activity.
        runBlocking { assertTrue(app.repository.login(boris.username!!, "pw").success) }
    }
    /**
     * The first account's own repository: signed in, with its socket connected.
     */
    private val annaRepo = accounts.secondDevice(anna)

    @get:Rule
    val composeRule = appOpenOnChat(app, anna.userId)

    @After
    fun disconnect() = listOf(annaRepo, app.repository).forEach { it.socketService.disconnect() }

    private fun await(what: String, probe: () -> Boolean) = composeRule.await(what, probe)
    /**
     * With substring = false, only an exact text counts.
     */
    private fun count(text: String, substring: Boolean = true) =
        composeRule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().size
    private fun openStreak() = composeRule.onNodeWithText("🔥").performClick()
    private fun closeStreak() = composeRule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    /**
     * The chat row in the app's database: the chat with the first account, held under the second
     * account.
     */
    private fun borisChat() = runBlocking { PrivitecDatabase.getInstance(app).chatDao().getChatByIdAndAccount(anna.userId!!, boris.userId!!) }

    @Test
    fun inviteAcceptedCountsBothSidesAndWardrobeChoiceStays() {
        // Both sockets must be up before invites and messages are sent.
        await("сокеты") { annaRepo.isSocketConnected.value && app.repository.isSocketConnected.value }

        // Приглашение Анны приходит Борису с кнопкой «Принять»
        runBlocking { annaRepo.sendStreakInvite(boris.userId!!) }
        // Exactly one exact "Принять" node means the invite arrived.
        await("приглашение") { count("Принять", substring = false) == 1 }
        composeRule.onNodeWithText("Принять").performClick()
        await("серия зажжена") { count("Серия общения зажжена") == 1 }

        // Оба пишут в этот день
        runBlocking { annaRepo.sendMessage(boris.userId!!, "Пишу каждый день", anna.name!!) }
        composeRule.onNode(hasSetTextAction() and hasText("Сообщение")).performTextReplacement("И я")
        composeRule.onNodeWithContentDescription("Отправить").performClick()
        // Each message must show once: the first by substring, the own reply by exact text.
        await("оба написали") { count("Пишу каждый день") == 1 && count("И я", substring = false) == 1 }

        // Экран серии: день и счётчики обеих сторон
        openStreak()
        // "2 / 2 ✅" twice: the counters for both sides are full.
        await("1 день, 2 / 2 у обоих") { count("1 день подряд") == 1 && count("2 / 2 ✅") == 2 }
        closeStreak()

        // Гардероб открыт с 10-го дня: выбранная корона остаётся после повторного открытия
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        // Sets day 10 on the row; the other arguments are passed as they stand.
        runBlocking { PrivitecDatabase.getInstance(app).chatDao().updateStreak(anna.userId!!, 10, true, 2, 2, today) }
        await("экран закрыт") { count("1 день подряд") == 0 }
        openStreak()
        await("10 дней") { count("10 дней подряд") == 1 }
        // Плитка ниже экрана: нажатие через семантику
        composeRule.onNodeWithText("Корона дружбы").performSemanticsAction(SemanticsActions.OnClick)
        // Two exact 👑 nodes after the crown is chosen.
        await("корона на котике") { count("👑", substring = false) == 2 }
        closeStreak()
        await("экран закрыт") { count("10 дней подряд") == 0 }
        openStreak()
        // The crown is still on after the screen is reopened.
        await("корона осталась") { count("10 дней подряд") == 1 && count("👑", substring = false) == 2 }
        // Шляпа из листа гардероба (🧥 в шапке экрана) сразу на котике
        composeRule.onNode(hasText("🧥", substring = false) and hasAnySibling(hasText("🏆"))).performClick()
        composeRule.onAllNodesWithText("Шляпа мага").onLast().performSemanticsAction(SemanticsActions.OnClick)
        // Three exact 🧙 nodes once the hat is put on.
        await("шляпа на котике") { count("🧙", substring = false) == 3 }
    }

    @Test
    fun aDayCountsOnceBothWroteInEitherOrderAndATwoDayGapBreaksTheStreak() {
        await("сокеты") { annaRepo.isSocketConnected.value && app.repository.isSocketConnected.value }
        runBlocking { annaRepo.sendMessage(boris.userId!!, "Привет", anna.name!!) }
        val chats = PrivitecDatabase.getInstance(app).chatDao()
        // Первое письмо приложение ещё разбирает (строка чата, чаты с сервера): серию ставим, когда строка чата с секунду не меняется
        var seen: Any? = null
        // Passes only when the message is shown and the row equals the previous poll's row.
        // Otherwise it sleeps 1 s, so a stable row means about a second without change.
        await("чат у Бориса") {
            val row = borisChat()
            (count("Привет", substring = false) == 1 && row != null && row == seen).also { seen = row; if (!it) Thread.sleep(1000) }
        }
        openStreak()

        // Серия на дне days, последний день daysAgo дней назад; сегодня оба пишут дважды, первым — Анна или Борис
        fun today(days: Int, daysAgo: Int, annaFirst: Boolean, shown: String) {
            // The date daysAgo days back. For example, daysAgo = 2 gives the day before yesterday.
            val date = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DATE, -daysAgo) }.time)
            // Sets the streak at day days, with date as the last day.
            runBlocking { chats.updateStreak(anna.userId!!, days, true, 2, 2, date, date) }
            var fromAnna = 0
            // With annaFirst true the senders are: first account, second, first, second. With
            // false the order is reversed.
            listOf(annaFirst, !annaFirst, annaFirst, !annaFirst).forEachIndexed { i, byAnna ->
                if (!byAnna) runBlocking { app.repository.sendMessage(anna.userId!!, "Борис $days.$i", boris.name!!) }
                else {
                    runBlocking { annaRepo.sendMessage(boris.userId!!, "Анна $days.$i", anna.name!!) }
                    fromAnna++
                    await("письмо Анны $i засчитано") { borisChat()!!.theirMessagesToday == fromAnna }
                }
            }
            await(shown) { count(shown) == 1 && count("2 / 2 ✅") == 2 }
        }
        // Day 1, last counted yesterday: writing today makes it 2 days.
        today(days = 1, daysAgo = 1, annaFirst = true, shown = "2 дня подряд")
        // Day 2, last counted yesterday, with the second account writing first: it makes 3 days.
        today(days = 2, daysAgo = 1, annaFirst = false, shown = "3 дня подряд")
        // Day 5, last counted two days ago: the gap resets the streak to 1 day.
        today(days = 5, daysAgo = 2, annaFirst = true, shown = "1 день подряд")
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
