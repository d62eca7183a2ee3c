/*
 * Refreshes stories every 30 seconds for an emitted non-null user while that user remains the view
 * model's current profile.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.UserEntity

internal class UserProfileCollector(
    private val viewModel: MessengerViewModel,
) : FlowCollector<UserEntity?> {
    override suspend fun emit(user: UserEntity?) {
        if (user == null) return
        // Keep refreshing stories while the same user stays signed in.
        while (viewModel.userProfile.value?.id == user.id) {
            viewModel.refreshStories()
            delay(30_000L)
        }
    }
}
