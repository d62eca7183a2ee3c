package ru.privitec.messenger.data.repository

import java.util.UUID
import ru.privitec.messenger.data.local.MessageEntity

// ── Шаги отправки сообщения (sendMessage, sendMediaUploadJob) ──────────────────

/** Копия исходящего сообщения уходит на сервер архивации (сервер 2). */
internal suspend fun archiveOutgoingMessage(repository: MessengerRepository, chatId: String, myId: String, text: String, replyToId: Long?) {
    repository.apiClient.archiveMessageToServer2(UUID.randomUUID().toString(), chatId, myId, text, replyToId = replyToId?.toString())
}

/** Не "Избранное": сообщение отмечается отправленным (SENT), как вложение после загрузки. */
internal suspend fun markMessageSent(repository: MessengerRepository, myMsgId: Long) {
    repository.messageDao.updateMessageStatus(myMsgId, "SENT")
}

/** Локальный чат "chat_…" без собеседника на сервере: ответ по ключевым словам от его имени. */
internal suspend fun sendLocalChatReply(repository: MessengerRepository, chatId: String, myId: String, text: String) {
    val chat = repository.chatDao.getChatByIdAndAccount(chatId, myId) ?: repository.chatDao.getChatById(chatId)
    val name = chat?.name ?: "Собеседник"
    val reply = repository.generateContextualReply(text, name)
    val time = repository.getCurrentTimeFormatted()
    val nowMs = System.currentTimeMillis()
    repository.messageDao.insertMessage(MessageEntity(chatId = chatId, accountUserId = myId, text = reply, senderName = name,
        senderId = chatId, isFromMe = false, timestamp = time, createdAtMs = nowMs))
    repository.chatDao.touchChatWithMessage(chatId, myId, name, chat?.username ?: "", chat?.avatarUrl, reply, time, 1, nowMs)
}

/** Отправленное вложение тоже уходит на сервер архивации (сервер 2). */
internal suspend fun MessengerRepository.notifyMediaSent(
    receiverId: String, senderId: String, mediaUrl: String, mediaType: String, caption: String, originalFileName: String?
) {
    apiClient.archiveMessageToServer2(UUID.randomUUID().toString(), receiverId, senderId, mediaUrl, mediaType, caption.ifBlank { originalFileName })
}
