/*
 * Handles each emitted local user by passing its name and avatar to the socket service and
 * starting a cloud sync in the background. Null emissions do nothing.
 */
package ru.privitec.messenger.ui.viewmodel

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.local.UserEntity

// Сбор локального пользователя
internal class UserFlowCollector(private val viewModel: MessengerViewModel, private val scope: CoroutineScope) : FlowCollector<UserEntity?> {
    override suspend fun emit(user: UserEntity?) {
        if (user != null) {
            viewModel.socketService.setCurrentUserName(user.name)
            viewModel.socketService.setCurrentUserAvatar(user.avatarUrl)
            // Launched in the given scope on the IO dispatcher, so emit returns without waiting
            // for the sync.
            scope.launch(Dispatchers.IO) {
                try {
                    viewModel.repository.syncAllCloudData()
                } catch (e: Exception) {
                    Log.w("MessengerViewModel", "Auto cloud sync: ${e.message}")
                }
            }
        }
    }
}
