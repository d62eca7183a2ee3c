/*
 * Streams the messages of a chat for the active account, or for a fixed fallback id when no user
 * is active, deduplicated through MessageListFlow and forwarded to the collector.
 */
package ru.privitec.messenger.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserEntity

internal suspend fun MessengerRepository.emitMessagesForChat(collector: FlowCollector<List<MessageEntity>>, activeUser: UserEntity?, chatId: String) {
    val accountId = activeUser?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
    val messageFlow = MessageListFlow(
        messageDao.getMessagesForChatOrDirectFlow(chatId, accountId)
    )
    collector.emitAll(messageFlow)
}
