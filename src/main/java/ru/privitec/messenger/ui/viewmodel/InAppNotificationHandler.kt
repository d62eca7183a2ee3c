/*
 * Shows each in-app notification as a banner through the view model's shared state, then hides it
 * after a configured delay. Closely spaced notifications overlap, and the newest one stays
 * visible.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.repository.MessengerRepository
import ru.privitec.messenger.ui.theme.AppearancePreferences

internal class InAppNotificationHandler(
    private val viewModel: MessengerViewModel,
) : FlowCollector<MessengerRepository.InAppNotification> {
    override suspend fun emit(value: MessengerRepository.InAppNotification) {
        // Notifications for the currently open chat are not shown as a banner.
        if (value.chatId == null || viewModel._selectedChatId.value != value.chatId) {
            viewModel._inAppNotification.value = value
            // Reads the banner_seconds preference, defaulting to 4, then truncates and clamps it,
            // so 9.5 becomes 8 seconds and 1 becomes 2.
            val duration = AppearancePreferences.number("banner_seconds", 4f).toLong().coerceIn(2L, 8L)
            delay(duration * 1000)
            // Clears the banner only if no newer notification has replaced it in the meantime,
            // matched by createdAt.
            if (viewModel._inAppNotification.value?.createdAt == value.createdAt) {
                viewModel._inAppNotification.value = null
            }
        }
    }
}
