/*
 * Renders a lazy-list item with a text button that loads older comments: a click launches
 * loadComments with older = true on the caller's coroutine scope, sharing the same mutex and state
 * holders as the other loaders. The button is disabled while the loading state reads true.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ru.privitec.messenger.data.network.PrivitecApiClient

@Composable
private fun LazyItemScope.loadMoreItem(
    scope: CoroutineScope,
    loadMutex: Mutex,
    api: PrivitecApiClient,
    storyId: String,
    userId: String,
    nextCursor: MutableState<String>,
    comments: MutableState<List<PrivitecApiClient.StoryComment>>,
    loading: MutableState<Boolean>,
    olderLoaded: MutableState<Boolean>,
    errorMessage: MutableState<String>
) {
    // Reading loading during composition makes the button's enabled flag follow that state as it
    // changes.
    val isLoading = loading.readLoading()
    TextButton(
        onClick = {
            scope.launch {
                // Only this call passes older = true; the other loadComments calls shown leave
                // that parameter out.
                loadComments(
                    loadMutex = loadMutex,
                    api = api,
                    storyId = storyId,
                    userId = userId,
                    olderLoaded = olderLoaded,
                    loading = loading,
                    nextCursor = nextCursor,
                    comments = comments,
                    errorMessage = errorMessage,
                    older = true
                )
            }
        },
        enabled = !isLoading,
        content = StoryCommentsSheetLabels.showMoreLabel
    )
}
