/*
 * Runs loadComments with the given mutex, API client and comment state holders, then calls
 * onChanged once that suspend call returns, so callers are told only after the list state has been
 * refreshed.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.sync.Mutex
import ru.privitec.messenger.data.network.PrivitecApiClient

private suspend fun loadCommentsAndNotify(
    loadMutex: Mutex,
    api: PrivitecApiClient,
    storyId: String,
    userId: String,
    olderLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    nextCursor: MutableState<String>,
    comments: MutableState<List<PrivitecApiClient.StoryComment>>,
    errorMessage: MutableState<String>,
    onChanged: () -> Unit
) {
    loadComments(
        loadMutex = loadMutex,
        api = api,
        storyId = storyId,
        userId = userId,
        olderLoaded = olderLoaded,
        loading = loading,
        nextCursor = nextCursor,
        comments = comments,
        errorMessage = errorMessage
    )
    // Runs on every normal return of loadComments; an exception thrown from loadComments skips
    // this callback.
    onChanged()
}
