package ru.privitec.messenger.ui.screens

import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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
import ru.privitec.messenger.data.media.ContentDraftStore
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.components.TestMediaStore
import ru.privitec.messenger.ui.components.insertDevicePhoto
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@RunWith(RobolectricTestRunner::class)
class ContentScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    private val api by lazy { PrivitecApiClient(rule.activity) }
    private val tag = System.nanoTime() % 1_000_000_000

    // The view model works on the main looper, which the compose rule does not run by itself.
    private fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun aPickedPhotoWithACaptionIsPublishedAsAStoryThatItsAuthorOpensFromHerTile() {
        val (anna, boris) = runBlocking {
            listOf("Анна", "Борис").map { api.register("${it}_$tag", it, "", "pw").userId!! }
        }
        runBlocking { api.createMessageWithServerId(anna, boris, "Привет") }
        val vm = ViewModelProvider(rule.activity)[MessengerViewModel::class.java]
        // the tabs show once an account is signed in
        vm.login("Анна_$tag", "pw") { _, _ -> }
        rule.waitUntil(60_000) { idleMain(); vm.userProfile.value?.id == anna }
        rule.onNodeWithText("Контент").performClick()

        // The app's gallery lists the device's photo; it comes with its caption
        Robolectric.setupContentProvider(TestMediaStore::class.java, MediaStore.AUTHORITY)
        insertDevicePhoto(rule.activity, 8, "sea.jpg")
        rule.onNodeWithText("Выбрать фото или видео").performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("sea.jpg").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("sea.jpg").performClick()
        rule.onNode(hasSetTextAction()).performTextInput("Море")
        rule.onNodeWithText("Отправить в Fragment").performClick()
        rule.waitUntil(60_000) { rule.onAllNodesWithText("Описание и музыка").fetchSemanticsNodes().isNotEmpty() }
        // the unfinished story is kept as the account's draft
        rule.waitUntil(60_000) { ContentDraftStore(rule.activity, anna).load()?.caption == "Море" }
        rule.onNodeWithText("В историю").performScrollTo().performClick()
        rule.waitUntil(60_000) { idleMain(); ShadowToast.getTextOfLatestToast() == "История опубликована" }

        val story = runBlocking { api.getStories(boris)!! }.single()
        assertEquals("Море", story.caption)
        assertEquals("IMAGE", story.mediaType)
        assertEquals(anna, story.userId)

        // Her tile in the chat list's strip (no one else's story there) opens her story, with its viewers and delete
        rule.onNodeWithText("Чаты").performClick()
        rule.waitUntil(60_000) { idleMain(); vm.stories.value.map { it.id } == listOf(story.id) }
        // the list drawn, then the clock in hand: left to run, it would play the photo's 5 s and close the viewer at once
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Моя история").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Море").assertExists()
        rule.onNodeWithContentDescription("Удалить историю").assertExists()
        rule.onNodeWithText("Просмотры", substring = true).performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Просмотрели", substring = true).assertExists()
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
