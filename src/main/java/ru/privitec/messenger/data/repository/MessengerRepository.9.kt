package ru.privitec.messenger.data.repository

import android.util.Log
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.network.PrivitecApiClient

class MessengerRepository(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val userDao: UserDao,
    private val apiClient: PrivitecApiClient,
) {
    suspend fun deleteMessage(messageId: Long, forEveryone: Boolean, chatId: String) {
        // A missing message or missing profile ends the call silently, before any network request.
        val existingMessage = messageDao.getMessageById(messageId) ?: return
        val user = userDao.getUserProfile() ?: return

        // Серверный id хранится в sha256Hash с префиксом "srv_", иначе берём локальный id
        val serverMessageId =
            if (existingMessage.sha256Hash?.startsWith("srv_") == true) {
                // The null check above lets sha256Hash be used directly here, so "srv_42" becomes
                // the server id "42".
                existingMessage.sha256Hash.removePrefix("srv_")
            } else {
                existingMessage.id.toString()
            }

        val scope = if (forEveryone) "FOR_EVERYONE" else "FOR_ME"
        val success = apiClient.deleteMessage(serverMessageId, user.id, scope)

        // On a failed request the local database is left unchanged.
        if (success) {
            if (forEveryone) {
                // Базу обновляем через синхронизацию с сервером
                syncMessagesForChat(chatId, user.id)
            } else {
                // Локально удаляем только нам
                messageDao.deleteMessage(messageId)
            }
        }
    }

    suspend fun editMessage(
        messageId: Long,
        newText: String,
        chatId: String,
    ) {
        // The local text and chat preview change before the server call, and a network error is
        // only logged, so the local edit stays even if the server never gets it.
        messageDao.editMessage(messageId, newText)

        val user = userDao.getUserProfile()
        val myId = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"

        // Обновляем последнее сообщение чата
        chatDao.updateLastMessage(chatId, newText, getCurrentTimeFormatted())

        try {
            apiClient.editMessage(messageId.toString(), myId, newText)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Ошибка сетевого редактирования: ${e.message}")
        }
    }

    suspend fun pinMessage(
        messageId: Long,
        chatId: String,
        isPin: Boolean,
    ) {
        // 1. Сразу меняем статус закрепления локально
        messageDao.setPinStatus(chatId, messageId, isPin)

        // 2. Уведомляем сервер
        try {
            // A network error is only logged, and the local pin status set above is kept.
            apiClient.pinMessage(messageId.toString(), chatId, isPin)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Ошибка сетевого закрепления: ${e.message}")
        }
    }

}
