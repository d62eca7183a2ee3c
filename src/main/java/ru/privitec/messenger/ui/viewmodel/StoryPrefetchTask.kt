/*
 * Runs StoryMedia's prefetch for one story's media URL with the view model's application context.
 * Poster loading calls it under a timeout.
 */
package ru.privitec.messenger.ui.viewmodel

import android.app.Application
import ru.privitec.messenger.data.media.StoryMedia
import ru.privitec.messenger.data.network.PrivitecApiClient

// Предзагрузка медиа story
internal class StoryPrefetchTask(private val viewModel: MessengerViewModel, private val story: PrivitecApiClient.PrivitecStory) {
	suspend fun run() {
		StoryMedia.prefetch(viewModel.getApplication<Application>(), story.mediaUrl)
	}
}
