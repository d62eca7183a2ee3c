/*
 * Wraps a message list flow so that every emitted list passes through MessageListFlowCollector's
 * deduplication before it reaches the downstream collector.
 */
package ru.privitec.messenger.data.repository

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.local.MessageEntity

internal class MessageListFlow(
    private val source: Flow<List<MessageEntity>>
) : Flow<List<MessageEntity>> {
    override suspend fun collect(collector: FlowCollector<List<MessageEntity>>) {
        MessageListFlowCollector(collector).apply { source.collect(this) }
    }
}
