/*
 * Wraps a chat list flow so that each collection sends every emitted list through
 * ChatListFlowCollector, which filters the list for accountId.
 */
package ru.privitec.messenger.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.ChatEntity

internal class ChatListFlow(
    val source: Flow<List<ChatEntity>>,
    val accountId: String,
) : Flow<List<ChatEntity>> {
    override suspend fun collect(collector: FlowCollector<List<ChatEntity>>) {
        ChatListFlowCollector(collector, accountId).apply { source.collect(this) }
    }
}
