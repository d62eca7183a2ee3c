/*
 * Waits delayMs, then sets _incomingCall to a fixed audio call from the support contact; the
 * sessionId carries the time it was created in milliseconds.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.delay

internal class SupportTestCallTask(
    private val delayMs: Long,
    private val model: MessengerViewModel,
) {
    suspend fun run() {
        delay(delayMs)
        model._incomingCall.value = IncomingCallData(
            callerId = "93a6981e-6b95-43d6-8004-30691ffa2f37",
            callerName = "Поддержка PRIVITEC 🐱",
            callerAvatar = "",
            callType = "audio",
            sessionId = "support_test_call_" + System.currentTimeMillis(),
        )
    }
}
