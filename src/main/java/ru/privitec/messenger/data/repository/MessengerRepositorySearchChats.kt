/*
 * Searches chats for a text query as a flow that emits up to two lists. The first list merges
 * chats matching the query with chats whose messages contain it, read from local DAOs and scoped
 * to the signed-in profile when one exists. If the query is not blank after dropping a leading
 * "@", a second list adds other local accounts and server users as built chat entries, keeping
 * earlier entries when ids clash.
 */
package ru.privitec.messenger.data.repository

import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import ru.privitec.messenger.data.local.ChatEntity

internal suspend fun MessengerRepository.searchChats(query: String): Flow<List<ChatEntity>> = flow {
    val trimmed = query.trim()
    // For example, " @Alice " becomes "alice", while the database searches get the trimmed text
    // with its case kept.
    val cleanQuery = trimmed.removePrefix("@").lowercase(Locale.getDefault())
    val myAccount = userDao.getUserProfile()
    // An empty id selects the unscoped DAO overloads below.
    val myId = myAccount?.id ?: ""

    val localChats = if (myId.isBlank()) {
        chatDao.searchChatsList(trimmed)
    } else {
        chatDao.searchChatsList(myId, trimmed)
    }

    val messageChatIds = if (trimmed.isBlank()) {
        emptyList<String>()
    } else if (myId.isBlank()) {
        messageDao.findChatIdsByMessageText(trimmed)
    } else {
        messageDao.findChatIdsByMessageText(myId, trimmed)
    }
    val messageChats = messageChatIds.mapNotNull { cid ->
        if (myId.isBlank()) {
            chatDao.getChatById(cid)
        } else {
            // Falls back to the unscoped lookup when this account has no row for the chat.
            chatDao.getChatByIdAndAccount(cid, myId) ?: chatDao.getChatById(cid)
        }
    }

    // distinctBy keeps the first occurrence, so a chat found by its own fields keeps that entry
    // over one found through its messages.
    val combinedLocal = (localChats + messageChats).distinctBy { it.id }
    emit(combinedLocal.collapseContactCards())

    // Ends the flow after the local-only emission.
    if (cleanQuery.isBlank()) return@flow

    val localAccounts = userDao.getAllAccounts()
        .filter {
            // The phone is matched against the cleaned query without lowercasing.
            it.id != myId &&
                !MessengerRepository.isLegacyUser(it) &&
                (it.name.lowercase(Locale.getDefault()).contains(cleanQuery) ||
                    it.username.lowercase(Locale.getDefault()).contains(cleanQuery) ||
                    it.phone.contains(cleanQuery))
        }
        .map {
            ChatEntity(
                id = it.id,
                accountUserId = myId,
                name = it.name,
                username = it.username,
                bio = it.bio,
                avatarUrl = it.avatarUrl,
                lastMessage = "Ваш аккаунт на этом устройстве ⚡",
                isOnline = true,
                lastSeenTime = "в сети",
                phone = it.phone,
                updatedAt = System.currentTimeMillis()
            )
        }

    // Any server error gives no remote results instead of failing the flow.
    val serverUsers = try {
        apiClient.searchUsers(cleanQuery)
            .filter { it.id != myId && !MessengerRepository.isLegacyAccount(it.id) }
            .map { it.copy(accountUserId = myId) }

    } catch (_: Exception) {
        emptyList()
    }

    // Insertion order sets priority: local chats first, then local accounts, then server users.
    val combinedMap = LinkedHashMap<String, ChatEntity>()
    combinedLocal.forEach { combinedMap[it.id] = it }
    localAccounts.forEach { if (!combinedMap.containsKey(it.id)) combinedMap[it.id] = it }
    serverUsers.forEach { if (!combinedMap.containsKey(it.id)) combinedMap[it.id] = it }

    emit(combinedMap.values.toList().collapseContactCards())
}
