package ru.privitec.messenger.ui.screens

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.printToString
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.repository.MessengerRepository

/** Анна в приложении пишет Борису; Борис — второй репозиторий над своей базой, Вера — третий чат. */
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    // Lazy: a stored field of this type would load PrivitecApiClient (and its server address) with the class
    private val api by lazy { PrivitecApiClient(app) }
    private val tag = System.nanoTime() % 1_000_000_000
    private fun account(name: String): AuthResult = runBlocking { api.register("${name}_$tag", "$name$tag", "", "pw") }
    private val anna = account("anna")
    private val boris = account("boris")
    private val vera = account("vera")
    private val borisDb = Room.inMemoryDatabaseBuilder(app, PrivitecDatabase::class.java).build()
    private val borisRepo = MessengerRepository(borisDb, app)

    init {
        runBlocking {
            api.createMessageWithServerId(anna.userId!!, vera.userId!!, "Вера на связи")
            assertTrue(app.repository.login(anna.username!!, "pw").success)
            assertTrue(borisRepo.login(boris.username!!, "pw").success)
            borisRepo.connectSocket(boris.userId!!)
        }
    }

    @get:Rule
    val composeRule = AndroidComposeTestRule(
        ActivityScenarioRule<MainActivity>(Intent(app, MainActivity::class.java).putExtra("chatId", boris.userId))
    ) { rule -> var activity: MainActivity? = null; rule.scenario.onActivity { activity = it }; activity!! }

    @After
    fun disconnect() = listOf(borisRepo, app.repository).forEach { it.socketService.disconnect() }

    private fun await(what: String, probe: () -> Boolean) = try {
        composeRule.waitUntil(60_000) { composeRule.waitForIdle(); probe() }
    } catch (e: Throwable) {
        throw AssertionError("$what\n" + composeRule.onAllNodes(isRoot()).printToString(Int.MAX_VALUE), e)
    }
    private fun count(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun borisHas(check: (List<MessageEntity>) -> Boolean) =
        check(runBlocking { borisDb.messageDao().getExistingMessagesForChatAndAccount(anna.userId!!, boris.userId!!) })
    private fun mine() = runBlocking { PrivitecDatabase.getInstance(app).messageDao().getExistingMessagesForChatAndAccount(boris.userId!!, anna.userId!!) }
    private fun type(text: String) = composeRule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun send() = composeRule.onNodeWithContentDescription("Отправить").performClick()
    private fun menu(message: String, action: String) {
        composeRule.onNodeWithText(message).performTouchInput { longClick() }
        composeRule.onNodeWithText(action).performClick()
    }

    @Test
    fun aConversationSendsRepliesEditsDeletesPinsForwardsAndSearches() {
        await("Борис в заголовке") { count(boris.name!!) > 0 }
        await("сокеты") { borisRepo.isSocketConnected.value && app.repository.isSocketConnected.value }

        // Анна пишет; Борис открывает чат — её сообщение становится прочитанным
        type("Привет, Борис"); send()
        await("у Бориса") { borisHas { list -> list.any { it.text == "Привет, Борис" } } }
        runBlocking { borisRepo.markChatAsRead(anna.userId!!) }
        await("прочитано") { composeRule.onAllNodesWithContentDescription("Прочитано").fetchSemanticsNodes().isNotEmpty() }

        // Ответ Бориса приходит с превью исходного сообщения
        val original = runBlocking { borisDb.messageDao().getExistingMessagesForChatAndAccount(anna.userId!!, boris.userId!!) }.first()
        runBlocking { borisRepo.sendMessage(anna.userId!!, "Привет, Анна", "Борис", original.id, original.text, original.senderName) }
        await("ответ с превью") { count("Привет, Анна") == 1 && count("Привет, Борис") == 2 }

        // Правка и удаление у всех доходят до Бориса
        type("Черновик"); send()
        await("черновик у Бориса") { borisHas { list -> list.any { it.text == "Черновик" } } && mine().any { it.text == "Черновик" && it.sha256Hash!!.startsWith("srv_") } }
        menu("Черновик", "Изменить")
        type("Исправлено"); send()
        await("правка на сервере") { runBlocking { api.fetchMessages(anna.userId!!, boris.userId!!) }.any { it.text == "Исправлено" } }
        menu("Исправлено", "Удалить у всех")
        await("удалено у Бориса") { borisHas { list -> list.any { it.isDeleted } } }

        // Пересылка Вере и закреп
        menu("Привет, Анна", "Переслать")
        // Под Robolectric касание в листе может прийтись на затемнение: нажатие через семантику
        composeRule.onNodeWithText(vera.name!!).performSemanticsAction(SemanticsActions.OnClick)
        composeRule.onNodeWithText("Переслать · 1").performSemanticsAction(SemanticsActions.OnClick)
        await("у Веры") { runBlocking { api.fetchMessages(anna.userId!!, vera.userId!!) }.any { it.text == "Привет, Анна" } }
        menu("Привет, Анна", "Закрепить")
        await("закреп") { count("Закреплённое сообщение") == 1 }

        // Поиск шагает между двумя совпадениями
        composeRule.onNodeWithContentDescription("Поиск").performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput("Привет")
        await("1/2") { count("1/2") == 1 }
        composeRule.onNodeWithContentDescription("Вперед").performClick()
        await("2/2") { count("2/2") == 1 }
        composeRule.onNodeWithContentDescription("Очистить").performClick()

        // Пустое сообщение не уходит
        val before = mine().size
        type("   "); send()
        composeRule.waitForIdle()
        Thread.sleep(500)
        assertEquals(before, mine().size)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
