package ru.privitec.messenger.ui.components

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/**
 * Invokes [onDismiss] after a short delay.
 */
internal suspend fun dismissAfterDelay(onDismiss: () -> Unit) {
    // Suspends for 1.2 seconds; cancelling the calling coroutine during the wait means onDismiss
    // is never called.
    delay(1.2.seconds)
    onDismiss()
}
