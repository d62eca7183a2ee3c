/*
 * Suspends while the repository syncs messages for one chat and user id.
 */
package ru.privitec.messenger.ui.viewmodel

internal class ChatSyncTask(
    private val model: MessengerViewModel,
    private val chatId: String,
    private val myId: String,
) {
    suspend fun run() {
        model.repository.syncMessagesForChat(chatId, myId)
    }
}
