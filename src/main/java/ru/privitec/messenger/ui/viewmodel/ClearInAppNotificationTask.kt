/*
 * Dismisses the shown in-app notification five seconds after this task starts.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.delay
import ru.privitec.messenger.data.repository.MessengerRepository

internal class ClearInAppNotificationTask(private val viewModel: MessengerViewModel, private val notice: MessengerRepository.InAppNotification) {
    suspend fun run() {
        delay(5000)
        // Matching createdAt stops a newer notification that replaced this one from being cleared
        // early.
        if (viewModel._inAppNotification.value?.createdAt == notice.createdAt) {
            viewModel._inAppNotification.value = null
        }
    }
}
