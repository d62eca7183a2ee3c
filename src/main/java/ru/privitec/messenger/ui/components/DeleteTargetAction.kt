/*
 * Wraps one story comment as a no-argument callback that, when invoked, stores that comment in the
 * shared delete-target state through writeDeleteTarget.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.network.PrivitecApiClient

internal class DeleteTargetAction(
    private val comment: PrivitecApiClient.StoryComment,
    private val deleteTarget: MutableState<PrivitecApiClient.StoryComment?>
) : () -> Unit {
    override fun invoke() {
        writeDeleteTarget(deleteTarget, comment)
    }
}
