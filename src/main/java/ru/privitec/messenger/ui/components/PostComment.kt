/*
 * Sends the draft comment text with its request id, and on success clears the draft, issues a
 * fresh request id and reloads the comments before calling onChanged and clearing the posting
 * flag. On failure it sets an error message, clears posting and returns without touching the draft
 * or reloading.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.sync.Mutex
import ru.privitec.messenger.data.network.PrivitecApiClient

private suspend fun postComment(
    api: PrivitecApiClient,
    storyId: String,
    userId: String,
    onChanged: () -> Unit,
    text: MutableState<String>,
    requestId: MutableState<String?>,
    loadMutex: Mutex,
    olderLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    next: MutableState<String>,
    comments: MutableState<List<PrivitecApiClient.StoryComment>>,
    error: MutableState<String>,
    posting: MutableState<Boolean>
) {
    val ok = api.addStoryComment(storyId, userId, text.readText(), requestId.readRequestId())
    // A false result leaves text and requestId unchanged, so a retry resends the same request id.
    if (!ok) {
        error.writeError("Не удалось отправить комментарий")
        posting.writePosting(false)
        return
    }

    text.writeText("")
    // A new UUID is made only after a successful send, so the next comment goes out under a
    // different request id.
    requestId.writeRequestId(UUID.randomUUID().toString())

    loadComments(
        loadMutex = loadMutex,
        api = api,
        storyId = storyId,
        userId = userId,
        olderLoaded,
        loading,
        next,
        comments,
        error
    )

    onChanged()
    // posting stays true until the reload and onChanged have both finished.
    posting.writePosting(false)
}
