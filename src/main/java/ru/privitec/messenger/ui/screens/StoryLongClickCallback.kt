/*
 * Wraps a story long-press lambda and one story as a no-argument function that calls the lambda
 * with that story.
 */
package ru.privitec.messenger.ui.screens

import ru.privitec.messenger.data.network.PrivitecApiClient

internal class StoryLongClickCallback(
    private val onStoryLongClick: (PrivitecApiClient.PrivitecStory) -> Unit,
    private val story: PrivitecApiClient.PrivitecStory,
) : () -> Unit {
    override fun invoke() {
        onStoryLongClick(story)
    }
}
