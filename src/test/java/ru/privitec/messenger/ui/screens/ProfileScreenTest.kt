/*
 * Registers two accounts, signs the first in through the view model, and works through the profile
 * tab. It renames the account, sets a device photo as the avatar, reveals the password behind a
 * login check, and tries a premium frame without Premium. Each change is checked where it lands:
 * in a toast, in the view model's state, or in the second account's chat list fetched through the
 * API client. Every wait that reads the view model idles the main looper first.
 */
package ru.privitec.messenger.ui.screens

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import ru.privitec.messenger.StubServer
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.components.TestMediaStore
import ru.privitec.messenger.ui.components.insertDevicePhoto
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@RunWith(RobolectricTestRunner::class)
class ProfileScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val api by lazy { PrivitecApiClient(rule.activity) }
    /**
     * A per-run suffix, so the logins do not collide on a shared server.
     */
    private val tag = System.nanoTime() % 1_000_000_000

    // The view model works on the main looper, which the compose rule does not run by itself.
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Passes only when the latest toast's text is exactly the given text; an earlier toast does
     * not count.
     */
    private fun waitForToast(text: String) = rule.waitUntil(60_000) { idleMain(); ShadowToast.getTextOfLatestToast() == text }
    /**
     * single() asserts that the second account has exactly one chat, the one with the first
     * account. Its row carries the name and avatar as the other account sees them.
     */
    private fun annaForBoris(boris: String) = runBlocking { api.fetchChats(boris) }.single()

    @Test
    fun nameAvatarPasswordAndFrameFromTheProfileTab() {
        val (anna, boris) = runBlocking {
            listOf("Анна", "Борис").map { api.register("${it}_$tag", it, "", "pw").userId!! }
        }
        runBlocking { api.createMessageWithServerId(anna, boris, "Привет") }
        val vm = ViewModelProvider(rule.activity)[MessengerViewModel::class.java]
        vm.login("Анна_$tag", "pw") { _, _ -> }
        // Login is complete once the profile's id is the first account's id.
        rule.waitUntil(60_000) { idleMain(); vm.userProfile.value?.id == anna }
        rule.onNodeWithText("Профиль").performClick()

        // A new name, saved through the repository, is what the other account's chat list shows
        rule.onNodeWithText("Редактировать профиль").performClick()
        // The name field is the one with a set-text action and the label "Имя".
        rule.onNode(hasSetTextAction() and hasText("Имя")).performTextReplacement("Аня")
        rule.onNodeWithText("Сохранить").performClick()
        waitForToast("✓ Профиль сохранён")
        // Polls the server until the new name shows in the other account's list.
        rule.waitUntil(60_000) { annaForBoris(boris).name == "Аня" }

        // The avatar tapped in the header: a device photo, uploaded and shown to the other account
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        insertDevicePhoto(rule.activity, 9, "me.jpg")
        // The header avatar, shown as the initial of the current name.
        rule.onNodeWithText("А").performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("me.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("me.jpg").performClick()
        rule.onNodeWithText("Отправить в Fragment").performClick()
        // An avatarUrl starting with "http" means the photo was uploaded and the profile holds the
        // server's address.
        rule.waitUntil(60_000) { idleMain(); vm.userProfile.value?.avatarUrl?.startsWith("http") == true }
        // The other account sees the same avatar URL.
        assertEquals(vm.userProfile.value?.avatarUrl, annaForBoris(boris).avatarUrl)

        // The password shows only after the account's own login is entered
        rule.onNodeWithText("👁 Показать").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        // The other account's login is entered first and must be refused.
        rule.onNode(hasSetTextAction()).performTextReplacement("Борис_$tag")
        rule.onNodeWithText("Показать").performClick()
        waitForToast("Неверный логин")
        // No password dialog opened after the wrong login.
        assertTrue(rule.onAllNodesWithText("Ваш пароль").fetchSemanticsNodes().isEmpty())
        // The lower-case login is expected to be accepted, even though the account was registered
        // as "Анна_…".
        rule.onNode(hasSetTextAction()).performTextReplacement("анна_$tag")
        rule.onNodeWithText("Показать").performClick()
        rule.waitUntil(60_000) { idleMain(); rule.onAllNodesWithText("Ваш пароль").fetchSemanticsNodes().isNotEmpty() }
        // The revealed password is the one given at registration.
        rule.onNodeWithText("pw").assertExists()
        rule.onNodeWithText("Закрыть").performClick()

        // An unpaid account is refused a premium frame by the server
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Рамка профиля"))
        rule.onNodeWithText("Рамка профиля").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Алмазная").performClick()
        waitForToast("Рамки доступны с Premium")
        // The view model's frame stays "none" after the refusal.
        assertEquals("none", vm.premium.value.frame)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
