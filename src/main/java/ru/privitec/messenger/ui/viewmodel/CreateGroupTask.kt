/*
 * Creates a group through the repository and reports the outcome through one callback: the group
 * on success, or the exception message on failure.
 */
package ru.privitec.messenger.ui.viewmodel

import java.util.concurrent.CancellationException
import ru.privitec.messenger.data.local.ChatEntity

// Создание группы
internal class CreateGroupTask(private val viewModel: MessengerViewModel, private val name: String, private val memberIds: List<String>, private val onCreated: (ChatEntity?, String?) -> Unit) {
    suspend fun run() {
        try {
            val group = viewModel.repository.createGroup(name, memberIds)
            onCreated(group, null)
        } catch (e: CancellationException) {
            // Rethrown so cancellation ends the coroutine instead of reaching the failure
            // callback.
            throw e
        } catch (e: Exception) {
            onCreated(null, e.message)
        }
    }
}
