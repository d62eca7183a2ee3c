/*
 * Suspends while StoryMedia prefetches the given media URL using the supplied context.
 */
package ru.privitec.messenger.ui.components

import android.content.Context

import ru.privitec.messenger.data.media.StoryMedia

internal suspend fun prefetchStory(
    context: Context,
    mediaUrl: String
) {
    StoryMedia.prefetch(context, mediaUrl)
}
