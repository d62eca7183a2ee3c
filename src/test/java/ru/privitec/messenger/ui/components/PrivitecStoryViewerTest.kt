/*
 * Exercises the story viewer against a stub server. Accounts, the link between them, uploads and
 * stories are all created through the API client. Each view call shows a fresh PrivitecStoryViewer
 * whose callbacks do the view model's jobs through the same client. The tests click the viewer's
 * controls, then confirm the effect both on screen and on the server by re-reading stories,
 * engagement and comments.
 */
package ru.privitec.messenger.ui.components

import androidx.activity.compose.setContent
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.launch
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
import ru.privitec.messenger.ui.theme.PrivitecTheme

@RunWith(RobolectricTestRunner::class)
class PrivitecStoryViewerTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Lazy, because the rule's activity exists only once the test is running.
     */
    private val api by lazy { PrivitecApiClient(rule.activity) }
    private var dismissed = false

    /**
     * Registers with a nanoTime suffix for a fresh login and returns the new user id.
     */
    private fun register(name: String) = runBlocking { api.register("${name}_${System.nanoTime() % 1_000_000_000}", name, "", "pw").userId!! }
    /**
     * Sends a message from a to b; the tests rely on it for b to see a's contact-audience stories.
     */
    private fun befriend(a: String, b: String) = runBlocking { api.createMessageWithServerId(a, b, "Привет") }
    private fun stories(uid: String) = runBlocking { api.getStories(uid)!! }
    private fun publish(uid: String, caption: String, audience: String = "CONTACTS", ids: List<String> = emptyList()) = runBlocking {
        // 2048 bytes cycling through 0 to 255, written to the cache before each upload.
        val photo = File(rule.activity.cacheDir, "story.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        // The uploaded file's URL becomes the story's media, and createStory must report success.
        val url = api.uploadFile(rule.activity, photo.path, "story.jpg", uid, { _, _, _ -> })
        assertTrue(api.createStory(uid, url, "IMAGE", caption, audience = audience, audienceIds = ids))
    }

    // The viewer as the strip opens it, with the view model's jobs done through the client.
    private fun view(uid: String) {
        // Built from a fresh fetch, so each call opens the viewer on the user's current stories.
        val state = PrivitecStoryViewerState(stories(uid))
        // Reset so that a dismiss from an earlier view cannot satisfy a later wait.
        dismissed = false
        rule.runOnUiThread {
            rule.activity.setContent {
                PrivitecTheme {
                    val scope = rememberCoroutineScope()
                    PrivitecStoryViewer(
                        client = api, state = state, currentUserId = uid,
                        onDismiss = { dismissed = true }, onError = {},
                        onViewed = { id -> scope.launch { api.markStoryViewed(id, uid) } },
                        onDelete = { id, done -> scope.launch { done(api.deleteStory(id, uid)) } },
                        onReply = { _, _, done -> done(false) },
                    )
                }
            }
        }
        rule.waitForIdle()
    }

    private fun waitFor(text: String) = rule.waitUntil(60_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aViewedStoryIsLikedCommentedAndDeletedByItsAuthor() {
        val anna = register("Анна")
        val boris = register("Борис")
        befriend(anna, boris)
        publish(anna, "Закат над морем")
        // The id of the only story the second account sees, used for the server checks.
        val storyId = stories(boris).single().id

        // Boris views, likes and comments
        view(boris)
        rule.onNodeWithText("Закат над морем").assertExists()
        rule.onNodeWithContentDescription("Нравится").performClick()
        // A like turns the button's description into the remove-like one, so waiting for it
        // confirms the toggle.
        rule.waitUntil(60_000) { rule.onAllNodesWithContentDescription("Убрать лайк").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Комментарии").performClick()
        rule.waitUntil(60_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasSetTextAction()).performTextInput("Красиво!")
        rule.onNodeWithContentDescription("Отправить").performClick()
        waitFor("Красиво!")
        // Counts as the author sees them: one like and one comment.
        val engagement = runBlocking { api.storyEngagement(storyId, anna)!! }
        assertEquals(1, engagement.likeCount)
        assertEquals(1, engagement.commentCount)

        // Anna sees Boris among the viewers, deletes his comment, then the story
        view(anna)
        // Substring match, since the viewers label carries more than the word itself.
        rule.onNodeWithText("Просмотры", substring = true).performClick()
        waitFor("Борис")
        rule.onNodeWithText("Закрыть").performClick()
        rule.onNodeWithContentDescription("Комментарии").performClick()
        waitFor("Красиво!")
        rule.onNodeWithContentDescription("Удалить комментарий").performClick()
        rule.onNodeWithText("Удалить").performClick()
        // Polls the server until the story's comment list is empty.
        rule.waitUntil(60_000) { runBlocking { api.storyComments(storyId, anna)!!.items.isEmpty() } }
        view(anna)
        rule.onNodeWithContentDescription("Удалить историю").performClick()
        rule.onNodeWithText("Удалить").performClick()
        // Deleting the only story dismisses the viewer.
        rule.waitUntil(60_000) { dismissed }
        assertTrue(stories(boris).isEmpty())
    }

    @Test
    fun aStoryForSelectedPeopleIsHiddenFromOthers() {
        val anna = register("Анна")
        val boris = register("Борис")
        val vera = register("Вера")
        befriend(anna, boris)
        befriend(anna, vera)
        publish(anna, "Только для своих")
        // Before the audience change, the other account already sees the story.
        assertEquals(1, stories(boris).size)

        view(anna)
        rule.onNodeWithText("Все контакты").performClick()
        rule.onNodeWithText("Выбранные люди").performClick()
        waitFor("Вера")
        rule.onNodeWithText("Вера").performClick()
        rule.onNodeWithText("Сохранить").performClick()
        // The saved audience label shows how many people were chosen.
        waitFor("Выбранные люди · 1")
        // Only the chosen account still receives the story.
        assertTrue(stories(boris).isEmpty())
        assertEquals("Только для своих", stories(vera).single().caption)
    }

    companion object {
        @BeforeClass @JvmStatic fun stub() { StubServer.start() }
    }
}
