/*
 * Checks a stored payment with the premium server and, once it has finished, clears it and reloads
 * premium state through refresh. Busy stays raised for the whole check, and any exception ends up
 * in error.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

internal suspend fun checkPayment(
    api: PremiumClient,
    uid: String,
    busy: MutableState<Boolean>,
    viewModel: MessengerViewModel,
    requiresLogin: MutableState<Boolean>,
    error: MutableState<String?>,
    paymentId: MutableState<String?>,
    notice: MutableState<String?>,
) {
    busy.value = true
    try {
        refresh(viewModel, requiresLogin, error)
        // Needs paymentId to be set; a null value throws here and is caught below like any other
        // failure.
        val state = api.paymentStatus(uid, paymentId.value!!)
        // A finished payment (either way) is forgotten and the premium status reloaded
        if (state == "succeeded" || state == "canceled") {
            api.clearPayment(uid)
            paymentId.value = null
            refresh(viewModel, requiresLogin, error)
        } else {
            notice.value = "Платёж ещё не завершён"
        }
    } catch (error_: Exception) {
        error.value = error_.message
    } finally {
        busy.value = false
    }
}
