package ru.privitec.messenger

import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
        composeRule.onNodeWithText("Чаты", useUnmergedTree = false).assertIsSelected()
        listOf("Контент", "Настройки", "Профиль").forEach {
            composeRule.onNodeWithText(it).assertIsNotSelected()
        }
        composeRule.onNodeWithText("Настройки").performClick()
        composeRule.onNodeWithText("Настройки").assertIsSelected()
        composeRule.onNodeWithText("Чаты").assertIsNotSelected()
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
