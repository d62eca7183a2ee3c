/*
 * Clears duplicate saved chats for the active account, or for a fixed fallback id when no user is
 * active, before the filtered chat flow is forwarded to the collector.
 */
package ru.privitec.messenger.data.repository

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.UserEntity

internal suspend fun MessengerRepository.emitChatsForActiveUser(collector: FlowCollector<List<ChatEntity>>, activeUser: UserEntity?) {
    val accountId = activeUser?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
    chatDao.deleteDuplicateSavedChats(accountId)
    val chatList = ChatListFlow(
        chatDao.getChatsForAccountFlow(accountId),
        accountId,
    )
    collector.emitAll(chatList)
}
