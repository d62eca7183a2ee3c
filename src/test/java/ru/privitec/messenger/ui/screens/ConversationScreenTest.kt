/*
 * Runs a full conversation from Анна's screen to Борис: sending, read marks, a quoted reply,
 * editing, deleting for everyone, forwarding to Вера, pinning, search and refusing a blank
 * message. Борис is a second repository over his own in-memory database, so delivery is checked in
 * his tables, while some steps are checked on the server through fetchMessages. Вера's chat exists
 * beforehand thanks to a message created on the server, so she can be picked as a forward target.
 * The order of construction puts the accounts, that message and Анна's login before Boris's
 * repository and before the rule opens the chat.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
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
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.ui.theme.AppearancePreferences

/** Анна в приложении пишет Борису; Борис — второй репозиторий над своей базой, Вера — третий чат. */
@RunWith(RobolectricTestRunner::class)
class ConversationScreenTest {
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    private val accounts = StubAccounts(app)
    private val anna = accounts.register("anna")
    private val boris = accounts.register("boris")
    private val vera = accounts.register("vera")
    private val borisDb = Room.inMemoryDatabaseBuilder(app, PrivitecDatabase::class.java).build()

    init {
        runBlocking {
            // Puts Вера's chat into Анна's list before login, so the forward sheet can offer it.
            accounts.api.createMessageWithServerId(anna.userId!!, vera.userId!!, "Вера на связи")
            assertTrue(app.repository.login(anna.username!!, "pw").success)
        }
    }
    /**
     * Created after Анна's login, following the declaration order.
     */
    private val borisRepo = accounts.secondDevice(boris, borisDb)

    @get:Rule
    val composeRule = appOpenOnChat(app, boris.userId)

    @After
    fun disconnect() = listOf(borisRepo, app.repository).forEach { it.socketService.disconnect() }

    private fun await(what: String, probe: () -> Boolean) = composeRule.await(what, probe)
    /**
     * Counts substring matches, so a quoted preview counts along with the bubble it quotes.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun borisHas(check: (List<MessageEntity>) -> Boolean) =
        check(runBlocking { borisDb.messageDao().getExistingMessagesForChatAndAccount(anna.userId!!, boris.userId!!) })
    private fun mine() = runBlocking { PrivitecDatabase.getInstance(app).messageDao().getExistingMessagesForChatAndAccount(boris.userId!!, anna.userId!!) }
    /**
     * Replaces rather than appends, so each step starts from an empty input.
     */
    private fun type(text: String) = composeRule.onNode(hasSetTextAction()).performTextReplacement(text)
    private fun send() = composeRule.onNodeWithContentDescription("Отправить").performClick()
    private fun menu(message: String, action: String) {
        // The long press opens the message's menu, and the action is then picked by its text.
        composeRule.onNodeWithText(message).performTouchInput { longClick() }
        composeRule.onNodeWithText(action).performClick()
    }

    @Test
    fun aConversationSendsRepliesEditsDeletesPinsForwardsAndSearches() {
        await("Борис в заголовке") { count(boris.name!!) > 0 }
        await("сокеты") { borisRepo.isSocketConnected.value && app.repository.isSocketConnected.value }
        // Выключенные индикаторы онлайн убирают «в сети» из заголовка
        await("в сети") { count("в сети") == 1 }
        // Changed while the chat is open; the header must drop its online status without
        // reopening.
        AppearancePreferences.put("online_indicators", false)
        await("без «в сети»") { count("в сети") == 0 }

        // Анна пишет; Борис открывает чат — её сообщение становится прочитанным
        type("Привет, Борис"); send()
        await("у Бориса") { borisHas { list -> list.any { it.text == "Привет, Борис" } } }
        // Boris's read mark has to travel back to Анна to show as read on her message.
        runBlocking { borisRepo.markChatAsRead(anna.userId!!) }
        await("прочитано") { composeRule.onAllNodesWithContentDescription("Прочитано").fetchSemanticsNodes().isNotEmpty() }

        // Ответ Бориса приходит с превью исходного сообщения
        val original = runBlocking { borisDb.messageDao().getExistingMessagesForChatAndAccount(anna.userId!!, boris.userId!!) }.first()
        runBlocking { borisRepo.sendMessage(anna.userId!!, "Привет, Анна", "Борис", original.id, original.text, original.senderName) }
        // The original text appears twice: once in its own bubble and once as the quote in the
        // reply.
        await("ответ с превью") { count("Привет, Анна") == 1 && count("Привет, Борис") == 2 }
        // Ответ пришёл в открытый чат: у Бориса он «Прочитано», у Анны чат без непрочитанных
        await("ответ прочитан") { borisHas { list -> list.any { it.text == "Привет, Анна" && it.status == "READ" } } }
        // The reply came into the open chat, so it adds no unread count.
        assertEquals(0, runBlocking { app.repository.getChats().first() }.single { it.id == boris.userId }.unreadCount)

        // Правка и удаление у всех доходят до Бориса
        type("Черновик"); send()
        // Editing waits both for Борис having the message and for Анна's own row to carry an
        // srv_-prefixed hash.
        await("черновик у Бориса") { borisHas { list -> list.any { it.text == "Черновик" } } && mine().any { it.text == "Черновик" && it.sha256Hash!!.startsWith("srv_") } }
        menu("Черновик", "Изменить")
        type("Исправлено"); send()
        // Checked on the server rather than in Boris's database.
        await("правка на сервере") { runBlocking { accounts.api.fetchMessages(anna.userId!!, boris.userId!!) }.any { it.text == "Исправлено" } }
        menu("Исправлено", "Удалить у всех")
        await("удалено у Бориса") { borisHas { list -> list.any { it.isDeleted } } }

        // Пересылка Вере и закреп
        menu("Привет, Анна", "Переслать")
        // Под Robolectric касание в листе может прийтись на затемнение: нажатие через семантику
        composeRule.onNodeWithText(vera.name!!).performSemanticsAction(SemanticsActions.OnClick)
        // The label shows the number of chosen chats, one here.
        composeRule.onNodeWithText("Переслать · 1").performSemanticsAction(SemanticsActions.OnClick)
        await("у Веры") { runBlocking { accounts.api.fetchMessages(anna.userId!!, vera.userId!!) }.any { it.text == "Привет, Анна" } }
        menu("Привет, Анна", "Закрепить")
        await("закреп") { count("Закреплённое сообщение") == 1 }

        // Поиск шагает между двумя совпадениями
        composeRule.onNodeWithContentDescription("Поиск").performClick()
        composeRule.onNode(hasSetTextAction()).performTextInput("Привет")
        // Two matches of "Привет" remain, because the draft was edited and then deleted.
        await("1/2") { count("1/2") == 1 }
        composeRule.onNodeWithContentDescription("Вперед").performClick()
        await("2/2") { count("2/2") == 1 }
        composeRule.onNodeWithContentDescription("Очистить").performClick()

        // Пустое сообщение не уходит
        val before = mine().size
        // A whitespace-only message. Idling plus half a second gives a send time to land before
        // the count is compared; an equal count means nothing was stored.
        type("   "); send()
        composeRule.waitForIdle()
        Thread.sleep(500)
        assertEquals(before, mine().size)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
