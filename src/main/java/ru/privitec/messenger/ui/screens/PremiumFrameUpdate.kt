/*
 * Asks the premium client to set a profile frame and then calls refresh; if either step throws,
 * setError gets the exception's message.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState

import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

suspend fun updateFrame(client: PremiumClient, uid: String, frame: String, viewModel: MessengerViewModel, requiresLogin: MutableState<Boolean>, error: MutableState<String?>) {
    try {
        client.frame(uid, frame)
    } catch (exception: Exception) {
        setError(error, exception.message)
        // Returning here means refresh runs only after client.frame succeeds.
        return
    }
    try {
        refresh(viewModel, requiresLogin, error)
    } catch (exception: Exception) {
        setError(error, exception.message)
    }
}
