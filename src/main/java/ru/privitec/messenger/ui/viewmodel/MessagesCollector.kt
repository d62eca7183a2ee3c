/*
 * Writes each message list a flow emits into the view model's _messages state, replacing the
 * previous list.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.MessageEntity

internal class MessagesCollector(private val model: MessengerViewModel) : FlowCollector<List<MessageEntity>> {
    override suspend fun emit(value: List<MessageEntity>) {
        model._messages.value = value
    }
}
