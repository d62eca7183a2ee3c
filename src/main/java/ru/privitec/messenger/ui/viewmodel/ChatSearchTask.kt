/*
 * Forwards each list from the repository's chat search for a query to the given collector,
 * suspending until that flow ends or is cancelled.
 */
package ru.privitec.messenger.ui.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.repository.searchChats

class ChatSearchTask(private val model: MessengerViewModel) {
    suspend operator fun invoke(collector: FlowCollector<List<ChatEntity>>, query: String) {
        collector.emitAll(model.repository.searchChats(query))
    }
}
