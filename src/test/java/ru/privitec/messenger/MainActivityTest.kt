/*
 * Starts MainActivity under Robolectric against the stub server and registers a fresh account
 * through the application's repository so that the tab bar appears. It then checks the selection:
 * Чаты starts selected while Контент, Настройки and Профиль do not, and a click on Настройки moves
 * the selection there.
 */
package ru.privitec.messenger

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsTheFourTabsAndAClickSelectsOne() {
        // The tabs show once an account is active
        runBlocking { (composeRule.activity.application as PrivitecApplication).repository.register("tabs_${System.nanoTime() % 1_000_000_000}", "Таня", "", "pw") }
        // Registration and the first composition finish asynchronously, so the test polls the
        // semantics tree for up to 60 000 ms until a Чаты node exists.
        composeRule.waitUntil(60_000) { composeRule.onAllNodesWithText("Чаты").fetchSemanticsNodes().isNotEmpty() }
        composeRule.onNodeWithText("Чаты", useUnmergedTree = false).assertIsSelected()
        listOf("Контент", "Настройки", "Профиль").forEach {
            composeRule.onNodeWithText(it).assertIsNotSelected()
        }
        composeRule.onNodeWithText("Настройки").performClick()
        composeRule.onNodeWithText("Настройки").assertIsSelected()
        composeRule.onNodeWithText("Чаты").assertIsNotSelected()
    }

    companion object {
        /**
         * Runs before Robolectric creates the application, so the app reads a server property that
         * is already set.
         */
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
