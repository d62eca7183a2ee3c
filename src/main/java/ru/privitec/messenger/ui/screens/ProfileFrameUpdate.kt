/*
 * Sends the chosen frame for the current user through the premium client and then reloads premium
 * status, showing a toast on failure and always releasing the busy flag.
 */
package ru.privitec.messenger.ui.screens

import kotlin.coroutines.cancellation.CancellationException
import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

suspend fun updateProfileFrame(
    viewModel: MessengerViewModel,
    newFrame: String,
    context: Context,
    currentUser: State<UserEntity?>,
    frameBusy: MutableState<Boolean>,
) {
    try {
        viewModel.premiumClient.frame(currentUser.value?.id ?: "", newFrame)
        // Runs only after the frame call succeeds, so a failed change does not trigger a premium
        // reload.
        viewModel.refreshPremium()
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation propagating instead of turning it into a toast.
        throw e
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, e.message ?: "Не удалось изменить рамку", android.widget.Toast.LENGTH_SHORT).show()
    } finally {
        // This runs on success, failure and cancellation alike.
        frameBusy.value = false
    }
}
