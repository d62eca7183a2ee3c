package ru.privitec.messenger.data.repository

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val userDao: UserDao,
    private val scope: CoroutineScope,
    private val socketService: PrivitecSocketService // <-- WebSocket сервис
    ) {

    private val TAG = "MessengerRepo"

    /**
     * 📤 ОТПРАВКА СООБЩЕНИЯ (Ядро Repository)
     */
        suspend fun sendMessage(chatId: String, text: String, senderName: String, replyToId: Long? = null, replyToText: String? = null, replyToSender: String? = null) {
            // ID по умолчанию: используется, если профиль не найден, и как ID общего чата
            val defaultId = "93a6981e-6b95-43d6-8004-30691ffa2f37"
            val currentTime = getCurrentTimeFormatted()

            // Находим ID текущего активного пользователя для локальной вставки
            val currentUser = userDao.getUserProfile()
            // Without a stored profile, the shared-chat default ID also becomes the sender and
            // account ID, so such messages are filed under that ID.
            val myId = currentUser?.id ?: defaultId
            val senderId = myId

            // Генерируем хеш сообщения
            val messageHash = PrivitecCrypto.generateMessageHash(chatId, text, currentTime)

            // Status "SENT" and isSyncedToRemote are set before any server reply; later steps and
            // the socket callback may change them.
            val myMsg = MessageEntity(
                chatId = chatId, senderId = senderId, text = text, senderName = senderName, accountId = myId, isMine = true,
                status = "SENT", time = currentTime, timestamp = System.currentTimeMillis(),
                replyToId = replyToId, replyToText = replyToText, replyToSender = replyToSender,
                messageHash = messageHash, isSyncedToRemote = true
            )
            // The insert has to finish before any launch, because steps 3, 5a and 5b need the row
            // ID it returns.
            val myMsgId = messageDao.insertMessage(myMsg)

            // The launched steps run in parallel with the rest of this function, so nothing here
            // fixes the order in which they finish.
            scope.launch {
                sendMessageStep2(this@MessengerRepository, chatId, myId, text, replyToId)
            }

            // If there is no row for this account, the lookup by chat ID alone supplies the name,
            // username and avatar.
            val existingChat = chatDao.getChatByIdAndAccount(chatId, myId) ?: chatDao.getChatById(chatId)
            val defaultChatName = if (chatId.startsWith("saved")) "Избранное" else "Собеседник"
            val targetChatName = existingChat?.name ?: defaultChatName
            val targetUsername = existingChat?.username ?: ""

            chatDao.touchChatWithMessage(
                id = chatId,
                accountId = myId,
                name = targetChatName,
                username = targetUsername,
                avatarUrl = existingChat?.avatarUrl,
                message = text,
                time = currentTime,
                unreadCount = 0, // Мы сами отправили
                timestamp = myMsg.timestamp
            )

            // Отправляем на сервер если это не Saved Messages
            val isSavedChat = chatId.startsWith("saved") || chatId == "saved"
            if (!isSavedChat) {
                scope.launch {
                    sendMessageStep3(this@MessengerRepository, myMsgId)
                }

                scope.launch {
                    sendMessageStep4(this@MessengerRepository, myId, currentUser, text, currentTime, myMsg.timestamp, myMsg, chatId)
                }
            } else {
                // В "Избранном" сразу ставим READ.
                // Но все равно сохраняем локально в БД (уже сделали insertMessage).
                messageDao.updateMessageStatus(myMsgId, "READ")
            }

            // The chat is read again after touchChatWithMessage, so the streak is based on the row
            // as that write left it.
            val currentChat = chatDao.getChatByIdAndAccount(chatId, myId) ?: chatDao.getChatById(chatId)


            if (currentChat != null && !isSavedChat) {
                val updatedStreak = calculateUpdatedStreak(currentChat, true)
                chatDao.updateStreak(
                    chatId = chatId,
                    streakDays = updatedStreak.days,
                    streakActive = updatedStreak.active,
                    myCount = updatedStreak.myCount,
                    theirCount = updatedStreak.theirCount,
                    date = updatedStreak.lastDate
                )
                // The streak is written twice: once to the chat-wide row and once to this
                // account's row.
                chatDao.updateStreakForAccount(
                    chatId = chatId,
                    accountId = myId,
                    streakDays = updatedStreak.days,
                    streakActive = updatedStreak.active,
                    myCount = updatedStreak.myCount,
                    theirCount = updatedStreak.theirCount,
                    date = updatedStreak.lastDate
                )
            }

            // --- Отправка на socket сервер ---
            socketService.sendMessage(chatId, text, senderId) { isDelivered, serverMsgId ->
                if (isDelivered && !serverMsgId.isNullOrBlank()) {
                    // The local row is updated only when the server confirms delivery and returns
                    // a non-blank ID.
                    scope.launch {
                        sendMessageStep5a(this@MessengerRepository, myMsgId, serverMsgId)
                    }
                }
                Log.d(TAG, "Статус отправки на сервер chat.example: $isDelivered, id: $serverMsgId")

                // Saved chats still go through the socket, but a failed send is not handled for
                // them.
                if (!isDelivered && !isSavedChat) {
                    // Если отправка не удалась
                    scope.launch {
                        sendMessageStep5b(this@MessengerRepository, chatId, myId, text, replyToId, myMsgId)
                    }
                }
            }
            // -----------------------------------------------

            // Только для общего чата с ID по умолчанию
            if (chatId == defaultId && myId != defaultId) {
                // Runs only for the shared default-ID chat, and only when a real profile exists.
                scope.launch {
                    sendMessageStep6(text, myId, this@MessengerRepository)
                }
            }

            // --- РЕАЛЬНЫЙ ЧАТ ---
            if (chatId.startsWith("chat_")) {
                scope.launch {
                    sendMessageStep7(this@MessengerRepository, chatId, myId, text)
                }
            }
        }
}
