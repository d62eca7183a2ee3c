/*
 * A Robolectric Compose test that drives MainActivity through one long scenario against the stub
 * server. Anna is the app's account: she opens Boris's chat, profile and photo, creates a group
 * with Boris and Vera, posts in it, sets its photo from a fake gallery, renames it and tags Boris.
 * Boris's separate repository and in-memory database confirm that he receives the group message.
 * The app account is then switched to Boris by logging in, and the test checks that he sees the
 * new name and tag without admin controls. Properties and the init block run in declaration order:
 * accounts are registered, data is seeded and Anna is logged in, Boris's second device is built,
 * and only then does the rule launch the activity.
 */
package ru.privitec.messenger.ui.screens

import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.ui.components.TestMediaStore
import ru.privitec.messenger.ui.components.insertDevicePhoto

/** Анна создаёт группу с Борисом и Верой, переименовывает её и даёт Борису тег; Борис — второй репозиторий, затем аккаунт приложения. */
// A tall screen: the chat list shows both chats without scrolling
@Config(qualifiers = "h1000dp")
@RunWith(RobolectricTestRunner::class)
class UserProfileScreenTest {
    private val app = ApplicationProvider.getApplicationContext<PrivitecApplication>()
    private val accounts = StubAccounts(app)
    private val anna = accounts.register("anna")
    private val boris = accounts.register("boris")
    private val vera = accounts.register("vera")
    /**
     * Boris's own Room database, apart from the app's, so his copy of the group message can be
     * checked directly.
     */
    private val borisDb = Room.inMemoryDatabaseBuilder(app, PrivitecDatabase::class.java).build()

    /**
     * Sits between the properties, so it runs after the accounts and borisDb exist and before
     * borisRepo is built. Anna's chats and login are in place before the activity starts.
     */
    init {
        runBlocking {
            // У Бориса есть фото; личные чаты: Борис и Вера есть в списке Анны
            accounts.api.updateCloudProfile(boris.userId!!, JSONObject().put("avatarUrl", "${StubServer.start()}/files/boris.jpg"))
            accounts.api.createMessageWithServerId(anna.userId!!, boris.userId!!, "Привет, Борис")
            accounts.api.createMessageWithServerId(anna.userId!!, vera.userId!!, "Привет, Вера")
            // A failed login fails the test while the class is still being constructed.
            assertTrue(app.repository.login(anna.username!!, "pw").success)
        }
    }
    /**
     * Declared after init, so it is created only once the server data is seeded and Anna is logged
     * in.
     */
    private val borisRepo = accounts.secondDevice(boris, borisDb)

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @After
    fun disconnect() = listOf(borisRepo, app.repository).forEach { it.socketService.disconnect() }

    private fun await(what: String, probe: () -> Boolean) = composeRule.await(what, probe)
    /**
     * Matches by substring, so "Участники ·" counts a member header whatever the number after it.
     */
    private fun count(text: String) = composeRule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Limits the match to clickable nodes inside a dialog, so a name in the dialog is not confused
     * with the same name in the chat list behind it.
     */
    private fun inDialog(text: String) = composeRule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))
    /**
     * Goes through the activity's back dispatcher on the UI thread, then waits for the UI to
     * settle.
     */
    private fun back() { composeRule.runOnUiThread { composeRule.activity.onBackPressedDispatcher.onBackPressed() }; composeRule.waitForIdle() }
    /**
     * Exactly one send button means the conversation's input is showing.
     */
    private fun inChat() = composeRule.onAllNodesWithContentDescription("Отправить").fetchSemanticsNodes().size == 1
    private fun noDialog() = composeRule.onAllNodes(isDialog()).fetchSemanticsNodes().isEmpty()
    /**
     * Takes the last match when a name appears more than once on screen.
     */
    private fun openProfile(name: String) = composeRule.onAllNodesWithText(name).onLast().performClick()
    private fun described(text: String) = composeRule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().size

    @Test
    fun aGroupIsCreatedRenamedAndTitledAndAPersonShowsNameAndUsername() {
        // Registers TestMediaStore under the MediaStore authority and inserts "sea.jpg", so the
        // gallery picker has a photo to offer.
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        insertDevicePhoto(app, 8, "sea.jpg")
        // Профиль человека: имя и username
        await("чаты Анны") { count(boris.name!!) > 0 && count(vera.name!!) > 0 }
        composeRule.onNodeWithText(boris.name!!).performClick()
        await("переписка") { inChat() && count("Привет, Борис") == 1 }
        openProfile(boris.name!!)
        await("профиль Бориса") { count("@${boris.username}") == 1 && count("Позвонить") == 1 }
        // Нажатие на его аватар открывает фото
        composeRule.onAllNodesWithContentDescription(boris.name!!).onLast().performClick()
        await("фото Бориса") { described("Скачать") == 1 }
        composeRule.onNodeWithContentDescription("Закрыть").performClick()
        await("фото закрыто") { described("Скачать") == 0 }
        // Each back closes one layer: the profile, then the conversation
        back(); await("профиль закрыт") { count("Позвонить") == 0 }; back()

        // Группа из списка чатов
        composeRule.onNodeWithContentDescription("Новая группа").performClick()
        await("диалог") { count("Название группы") == 1 }
        // The first text field in the dialog is the group name.
        composeRule.onAllNodes(hasSetTextAction() and hasAnyAncestor(isDialog()))[0].performTextInput("Команда")
        inDialog(boris.name!!).performSemanticsAction(SemanticsActions.OnClick)
        inDialog(vera.name!!).performSemanticsAction(SemanticsActions.OnClick)
        inDialog("Создать").performSemanticsAction(SemanticsActions.OnClick)
        await("группа открыта") { inChat() && noDialog() && count("Команда") == 1 }

        // Борис видит группу и сообщение в ней
        val group = runBlocking { accounts.api.fetchChats(boris.userId!!) }.single { it.name == "Команда" }
        // The last text field is the message input. Replacement sets its whole text.
        composeRule.onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Всем привет")
        composeRule.onNodeWithContentDescription("Отправить").performClick()
        // Checks Boris's database rather than the screen, because the screen belongs to Anna.
        await("у Бориса") { runBlocking { borisDb.messageDao().getExistingMessagesForChatAndAccount(group.id, boris.userId!!) }.any { it.text == "Всем привет" } }

        // Анна — админ: переименовывает группу и даёт Борису тег
        openProfile("Команда")
        await("участники") { count("Участники · 3") == 1 }
        // Группа без фото показывает букву, а не картинку "null"; админ нажимает на аватар и выбирает фото
        assertEquals(0, described("Команда"))
        composeRule.onNodeWithContentDescription("Сменить аватар").performClick()
        await("галерея") { described("sea.jpg") > 0 }
        composeRule.onNodeWithContentDescription("sea.jpg").performClick()
        composeRule.onNodeWithText("Отправить в Fragment").performClick()
        // Фото и в профиле, и в шапке переписки Анны
        await("фото группы") { described("Команда") == 2 }
        composeRule.onNodeWithText("Настроить").performClick()
        // Picks the field that holds the current name.
        composeRule.onNode(hasSetTextAction() and hasText("Команда")).performTextReplacement("Команда мечты")
        composeRule.onNodeWithText("Сохранить изменения ✓").performClick()
        await("переименована") { count("Настройки группы") == 0 && count("Команда мечты") > 0 }
        // Порядок участников — как при создании: Анна, Борис, Вера
        composeRule.onAllNodesWithContentDescription("Изменить тег")[1].performClick()
        composeRule.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Модератор")
        inDialog("Сохранить").performSemanticsAction(SemanticsActions.OnClick)
        await("тег") { noDialog() && count("Модератор") == 1 }
        // No "Участники ·" left means the group profile is closed.
        back(); await("профиль группы закрыт") { count("Участники ·") == 0 }

        // Профиль группы у Бориса (аккаунт приложения теперь он): новое имя и его тег, без прав админа
        back()
        await("новое имя в списке Анны") { count("Команда мечты") == 1 }
        // Logging Boris in through the app repository switches the running activity to his
        // account.
        assertTrue(runBlocking { app.repository.login(boris.username!!, "pw") }.success)
        await("чат у Бориса") { count("Команда мечты") == 1 }
        composeRule.onNodeWithText("Команда мечты").performClick()
        await("переписка у Бориса") { inChat() && count("Всем привет") == 1 }
        openProfile("Команда мечты")
        await("профиль у Бориса") { count("Модератор") == 1 && count("Участники · 3") == 1 }
        // Neither the settings button nor any tag button may be present.
        assertEquals(0, count("Настроить") + composeRule.onAllNodesWithContentDescription("Изменить тег").fetchSemanticsNodes().size)
    }

    companion object {
        /**
         * Runs before the class is instantiated, so the server is up when the field initializers
         * register accounts.
         */
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
