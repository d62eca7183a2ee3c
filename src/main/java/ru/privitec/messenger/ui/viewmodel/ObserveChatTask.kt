/*
 * Feeds the repository's flow for one chat into _activeChat through ActiveChatCollector until that
 * flow ends.
 */
package ru.privitec.messenger.ui.viewmodel

internal class ObserveChatTask(
    private val model: MessengerViewModel,
    private val chatId: String,
    private val myId: String,
) {
    suspend fun run() {
        model.repository.observeChat(chatId, myId).collect(ActiveChatCollector(model))
    }
}
