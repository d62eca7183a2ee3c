/*
 * Clears the interlocutor-typing flag after 3.5 seconds, unless the coroutine is cancelled first.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.delay

internal class TypingResetTask(private val viewModel: MessengerViewModel) {
	// Статус печатает (3.5 сек таймер)
	suspend fun run() {
		delay(3500L)
		viewModel._isInterlocutorTyping.value = false
	}
}
