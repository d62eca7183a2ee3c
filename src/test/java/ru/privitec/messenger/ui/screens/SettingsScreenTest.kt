package ru.privitec.messenger.ui.screens

import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.privitec.messenger.MainActivity
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.data.update.UpdateManager

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()
    private val context get() = composeRule.activity
    private fun waitForText(text: String, present: Boolean = true) = composeRule.waitUntil(10_000) {
        composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() == present
    }

    @Test
    fun devicesScreenListsTheSessionsAndEndsAnotherOne() {
        val api = PrivitecApiClient(context)
        val login = "dina_${System.nanoTime() % 1_000_000_000}"
        val uid = runBlocking { api.register(login, "Дина", "", "pw").userId!! }
        runBlocking { api.login(login, "pw") } // a second session; its token is now the stored one
        composeRule.runOnUiThread { composeRule.activity.setContent { DevicesScreen(uid, {}) } }
        waitForText("Активное устройство")
        composeRule.onAllNodesWithText("Завершить сеанс")[0].performClick()
        composeRule.onAllNodesWithText("Завершить сеанс").onLast().performClick()
        waitForText("Активное устройство", present = false)
        val items = runBlocking { SecureAuthClient(context).call("sessions", null, uid) }.getJSONArray("items")
        assertEquals(1, items.length())
        assertTrue(items.getJSONObject(0).getBoolean("current"))
    }

    @Test
    fun updateCheckReportsTheServersVersion() {
        val info = runBlocking { UpdateManager.fetchLatestUpdateInfo(context) }!!
        assertEquals("1.1.0", info.versionName)
        assertTrue(info.isNewer)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
