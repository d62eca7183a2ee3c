/*
 * Wraps a story-click lambda and one story as a no-argument function that calls the lambda with
 * that story.
 */
package ru.privitec.messenger.ui.screens

import ru.privitec.messenger.data.network.PrivitecApiClient

internal class StoryClickCallback(
    private val onStoryClick: (PrivitecApiClient.PrivitecStory) -> Unit,
    private val story: PrivitecApiClient.PrivitecStory,
) : () -> Unit {
    override fun invoke() {
        onStoryClick(story)
    }
}
