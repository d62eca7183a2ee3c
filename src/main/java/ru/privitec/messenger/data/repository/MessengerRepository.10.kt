package ru.privitec.messenger.data.repository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val userDao: UserDao,
    private val socketService: PrivitecSocketService,
    private val scope: CoroutineScope
) {
    
    suspend fun forwardMessage(message: MessageEntity, targetChatId: String, senderName: String) {
        // Берем текущего пользователя с fallback на фиксированный id
        val user = userDao.getUserProfile()
        val myId = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        
        val timeStr = getCurrentTimeFormatted()
        val nowMs = System.currentTimeMillis()
        
        val clientHash = PrivitecCrypto.generateMessageHash(targetChatId, message.text, timeStr)
        val msgToForward = message.copy(
            chatId = targetChatId,
            senderId = myId,
            senderName = senderName,
            userId = myId,
            isFromMe = true,
            timestamp = timeStr,
            status = "SENT",
            messageHash = clientHash,
            isDeleted = false,
            id = 0,
            createdAt = nowMs
        )

        val newLocalId = messageDao.insertMessage(msgToForward)

        // Локальный алерт текстом
        val alertText = when {
            msgToForward.mediaType == "IMAGE" -> "📷 Фото"
            msgToForward.mediaType == "VIDEO" -> "🎥 Видео"
            msgToForward.mediaType == "FILE" -> "📁 " + (msgToForward.fileName ?: "Файл")
            msgToForward.mediaType == "AUDIO" -> "🎵 Голосовое/Аудио"
            msgToForward.mediaType == "STICKER" -> "✨ Стикер"
            msgToForward.text.isNotEmpty() -> msgToForward.text
            else -> "[Сообщение]"
        }
        
        // Ищем чат по targetChatId сначала для текущего аккаунта, затем без привязки к аккаунту
        val targetChat = chatDao.getChatByIdAndAccount(targetChatId, myId) ?: chatDao.getChatById(targetChatId)
        val fallbackName = targetChat?.name ?: if (targetChatId.startsWith("saved")) "Избранное" else "Собеседник"
        val fallbackLogin = targetChat?.username ?: ""
        val fallbackAvatar = targetChat?.avatarUrl
        
        chatDao.touchChatWithMessage(
            chatId = targetChatId,
            userId = myId,
            name = fallbackName,
            username = fallbackLogin,
            avatarUrl = fallbackAvatar,
            lastMessage = alertText,
            timestamp = timeStr,
            unreadDelta = 0,
            nowMs = nowMs
        )
        
        // Пушим в Room для ленты диалога
        scope.launch {
            val chatRep = chatDao.getChatByIdAndAccount(targetChatId, myId) ?: chatDao.getChatById(targetChatId)
            val listAvatarUrl = if (chatRep?.isSaved == true) null else msgToForward.senderAvatar
            
            chatDao.insertChat(
                ChatEntity(
                    id = targetChatId,
                    accountUserId = myId,
                    targetId = targetChatId,
                    name = chatRep?.name ?: if (targetChatId.startsWith("saved")) "Избранное" else "Собеседник",
                    username = chatRep?.username ?: "",
                    lastMessage = alertText,
                    lastTimestamp = msgToForward.timestamp,
                    avatarUrl = listAvatarUrl,
                    unreadCount = 0,
                    isSaved = chatRep?.isSaved ?: targetChatId.startsWith("saved"),
                    isPinned = chatRep?.isPinned ?: false,
                    isMuted = chatRep?.isMuted ?: false,
                    isBlocked = chatRep?.isBlocked ?: false,
                    createdAt = chatRep?.createdAt ?: System.currentTimeMillis()
                )
            )
        }
        
        // Отправляем на сервер Privitec
        socketService.sendMessage(
            target = targetChatId,
            text = if (msgToForward.text.isEmpty()) alertText else msgToForward.text,
            sender = myId,
            mediaType = msgToForward.mediaType,
            mediaUrl = msgToForward.mediaUrl,
            fileName = msgToForward.fileName,
            onSent = { success, serverId ->
                if (success) {
                    scope.launch {
                        messageDao.updateMessageStatusAndServerId(newLocalId, "SENT", serverId)
                    }
                }
            }
        )
    }

    fun getPinnedMessage(chatId: String): Flow<MessageEntity?> {
        return messageDao.getPinnedMessageFlow(chatId)
    }

    suspend fun setReaction(messageId: Long, reaction: String) {
        messageDao.updateMessageReaction(messageId, reaction)
    }

    suspend fun editCaption(messageId: Long, newCaption: String) {
        messageDao.updateMessageCaption(messageId, newCaption)
    }

    suspend fun getAllMessagesForChat(chatId: String): List<MessageEntity> {
        return messageDao.getAllMessagesForChat(chatId)
    }

    suspend fun verifyLogin(login: String): Boolean {
        val currentUser = userDao.getUserProfile() ?: return false
        return currentUser.login.equals(login.trim(), ignoreCase = true)
    }

    suspend fun updatePasswordByLogin(login: String, newPass: String): Boolean {
        val trimmedLogin = login.trim()
        
        // 1. Сначала пытаемся найти пользователя, зарегистрированного под этим логином в локальной БД
        val userByLogin = userDao.getUserByLogin(trimmedLogin)
        if (userByLogin != null) {
            userDao.updatePassword(userByLogin.login, newPass.trim())
            return true
        }
        
        // 2. Если записи нет, проверяем текущего залогиненного пользователя
        val currentUser = userDao.getUserProfile()
        if (currentUser != null && currentUser.login.equals(trimmedLogin, ignoreCase = true)) {
            userDao.updatePassword(currentUser.login, newPass.trim())
            return true
        }
        
        // 3. Пользователь с таким логином не найден
        return false
    }
    
}
