/*
 * Streams a chat's pinned message to a collector; with no chat id it emits a single null, so the
 * collector still receives a value.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.privitec.messenger.data.local.MessageEntity

class PinnedMessageTask(private val model: MessengerViewModel) {
    suspend operator fun invoke(collector: FlowCollector<MessageEntity?>, chatId: String?) {
        val flow = if (chatId != null) model.repository.getPinnedMessage(chatId) else kotlinx.coroutines.flow.flowOf(null)
        collector.emitAll(flow)
    }
}
