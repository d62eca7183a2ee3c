package ru.privitec.messenger.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@RunWith(RobolectricTestRunner::class)
class ChatListScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    private val app get() = composeRule.activity.application as PrivitecApplication
    private val accounts by lazy { StubAccounts(app) }
    private val api get() = accounts.api

    private fun account(name: String): AuthResult = accounts.register(name)
    private fun row(text: String) = hasText(text, substring = true) and !hasSetTextAction()
    private fun shown(text: String) = composeRule.onAllNodes(row(text)).fetchSemanticsNodes().isNotEmpty()
    private fun waitFor(text: String, present: Boolean = true) = composeRule.waitUntil(60_000) { shown(text) == present }

    // The app knows it is in front (the banner, no system notification) through the manifest's providers, as a device
    // starts them
    init { Robolectric.setupContentProvider(InitializationProvider::class.java) }

    @Test
    fun anIncomingTextShowsLiveAndSearchAndAFolderFindTheirChats() {
        val anna = account("anna")
        val boris = account("boris")
        val vera = account("vera")
        val galina = account("galina")
        runBlocking { api.createMessageWithServerId(anna.userId!!, vera.userId!!, "Привет от Веры") }
        assertTrue(runBlocking { app.repository.login(anna.username!!, "pw") }.success)
        waitFor("Привет от Веры")
        // Boris's text comes over the socket: it reaches the list only once the socket is connected
        composeRule.waitUntil(60_000) { app.repository.socketService.isConnected.value }

        // Boris writes while the list is on screen: his chat comes in with the text and its unread count.
        runBlocking { api.createMessageWithServerId(anna.userId!!, boris.userId!!, "Встреча в пятницу") }
        val unread = { runBlocking { app.repository.getChats().first() }.firstOrNull { it.name == boris.name }?.unreadCount ?: 0 }
        composeRule.waitUntil(60_000) { unread() > 0 }
        val borisRow = hasText(boris.name!!) and hasText("Встреча в пятницу") and hasText("${unread()}")
        composeRule.waitUntil(60_000) { composeRule.onAllNodes(borisRow).fetchSemanticsNodes().isNotEmpty() }

        // The search replaces the list; the in-app banner shows the text too, but not the count.
        val search = composeRule.onNode(hasSetTextAction())
        search.performTextInput("пятницу")
        composeRule.waitUntil(60_000) { composeRule.onAllNodes(borisRow).fetchSemanticsNodes().size == 1 && !shown(vera.name!!) }
        search.performTextClearance()
        search.performTextInput(galina.name!!)
        waitFor(galina.name!!)
        composeRule.onNode(row(galina.name!!)).performClick()
        val vm = ViewModelProvider(composeRule.activity)[MessengerViewModel::class.java]
        composeRule.waitUntil(60_000) { vm.selectedChatId.value == galina.userId }
        // The found user's conversation opened over the list. A message for another chat shows the banner over it
        // and over the settings tab; a tap on the banner opens that chat.
        val bannerOpens = { from: AuthResult, text: String ->
            runBlocking { api.createMessageWithServerId(anna.userId!!, from.userId!!, text) }
            waitFor(text)
            composeRule.onNode(row(text)).performClick()
            composeRule.waitUntil(60_000) { vm.selectedChatId.value == from.userId }
            composeRule.onNodeWithContentDescription("Назад").performClick()
        }
        bannerOpens(vera, "Вера снова пишет")
        composeRule.onNodeWithText("Настройки").performClick()
        bannerOpens(boris, "И в настройках")
        composeRule.onNodeWithText("Чаты").performClick()
        search.performTextClearance()

        composeRule.onNodeWithText("+").performClick()
        composeRule.onNode(hasText("Название папки")).performTextInput("Работа")
        composeRule.onNode(hasText(boris.name!!) and hasAnyAncestor(isDialog())).performClick()
        composeRule.onNodeWithText("Создать").performClick()
        waitFor("Работа")
        composeRule.onNodeWithText("Работа").performClick()
        waitFor(vera.name!!, present = false)
        assertEquals(listOf(boris.name), listOf(boris, vera).map { it.name!! }.filter(::shown))
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
