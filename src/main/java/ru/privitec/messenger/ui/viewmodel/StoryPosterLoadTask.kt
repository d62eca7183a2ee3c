/*
 * Takes at most the first two unviewed video stories from the list, prefetches each one's video,
 * then queues a background load of its poster image.
 */
package ru.privitec.messenger.ui.viewmodel

import android.app.Application
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.withTimeoutOrNull
import ru.privitec.messenger.data.network.PrivitecApiClient

internal class StoryPosterLoadTask(private val latest: List<PrivitecApiClient.PrivitecStory>, private val viewModel: MessengerViewModel) {
    // Предзагрузка видео и постеров для непросмотренных stories
    suspend fun run() {
        val previewTargets = latest.filter { it.mediaType == "VIDEO" && !it.viewed }.take(2)
        for (story in previewTargets) {
            // Each prefetch is capped at 15 seconds. On timeout the block returns null, and the
            // loop still queues the poster and moves on.
            withTimeoutOrNull(15_000) {
                StoryPrefetchTask(viewModel, story).run()
            }
            story.posterUrl?.let { url ->
                Coil.imageLoader(viewModel.getApplication<Application>()).enqueue(
                    ImageRequest.Builder(viewModel.getApplication<Application>())
                        .data(url)
                        .build()
                )
            }
        }
    }
}
