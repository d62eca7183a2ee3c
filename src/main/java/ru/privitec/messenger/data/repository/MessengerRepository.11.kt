package ru.privitec.messenger.data.repository

import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val socketService: PrivitecSocketService
) {

    // Вставляет серверные сообщения, пропуская уже имеющиеся локально: дедуплицируем по sha256
    // и по senderId+text+mediaUrl+fileName+timestamp до вставки. Затем обновляет превью чата.
    private suspend fun insertServerMessagesDeduplicated(chatId: String, myUserId: String?, serverMessages: List<MessageEntity>): Int {
        // An empty list returns 0 without joining the chat or touching the preview.
        if (serverMessages.isEmpty()) return 0
        socketService.joinChat(chatId)

        val existing = messageDao.getExistingMessagesForChatAndAccount(chatId, myUserId)
        val existingHashes = existing.mapNotNull { it.sha256Hash }.filter { it.isNotBlank() }.toMutableSet()
        val existingSigs = existing.map { "${it.senderId}|${it.text}|${it.mediaUrl}|${it.fileName}|${it.timestamp}" }.toMutableSet()
        // Тот же контент с немного разным временем сравниваем по 5-секундному бакету createdAtMs.
        val existingRecent = existing.map { "${it.senderId}|${it.text}|${it.mediaUrl}|${it.fileName}|${it.createdAtMs / 5000L}" }.toMutableSet()
        // Локальные строки, к которым уже приклеен серверный пакет в этом же прогоне.
        val matchedLocalIds = mutableSetOf<Long>()

        val newMessagesToInsert = mutableListOf<MessageEntity>()
        // Oldest first, so earlier server copies claim local rows before later ones, and the last
        // element is the newest message, which is used for the preview.
        val sortedAscending = serverMessages.sortedWith(
            compareBy<MessageEntity> { it.createdAtMs }.thenBy { it.timestamp }
        )
        for (msg in sortedAscending) {
            val hash = msg.sha256Hash ?: ""
            val sig = "${msg.senderId}|${msg.text}|${msg.mediaUrl}|${msg.fileName}|${msg.timestamp}"
            // Bucket example: createdAtMs 12_345 and 14_999 both give 2, but 15_000 gives 3, so
            // copies on either side of a boundary are not caught by this key.
            val recentSig = "${msg.senderId}|${msg.text}|${msg.mediaUrl}|${msg.fileName}|${msg.createdAtMs / 5000L}"

            // Совпадение с ещё не сопоставленной локальной строкой по sha256.
            var matching = if (hash.isNotEmpty()) {
                existing.firstOrNull {
                    it.id !in matchedLocalIds && it.sha256Hash == hash
                }
            } else null
            // Запасной вариант: тот же отправитель и тип, совпадающий текст (для медиа ещё и имя файла)
            // в пределах 10 секунд; берём ближайшую по времени строку.
            if (matching == null) {
                val fuzzyCandidates = existing.asSequence().filter {
                    it.id !in matchedLocalIds &&
                            it.senderId == msg.senderId &&
                            it.mediaType == msg.mediaType &&
                            it.createdAtMs > 0L && msg.createdAtMs > 0L &&
                            kotlin.math.abs(it.createdAtMs - msg.createdAtMs) <= 10_000 &&
                            (if (msg.mediaType == "TEXT") it.text == msg.text else (
                                it.fileName == msg.fileName && it.text == msg.text
                            ))
                }
                matching = fuzzyCandidates.minByOrNull { kotlin.math.abs(it.createdAtMs - msg.createdAtMs) }
            }

            if (matching != null) {
                // Each local row absorbs at most one server message, so two identical server
                // messages in one batch cannot both match the same row.
                matchedLocalIds += matching.id
                // Серверный хеш (srv_) переносим на найденную локальную строку.
                val srvHash = msg.sha256Hash
                if (srvHash != null && srvHash.startsWith("srv_") && matching.sha256Hash != srvHash) {
                    messageDao.updateMessageHash(matching.id, srvHash)
                }
            }

            // Локально удалённое сообщение, которое сервер вернул неудалённым, не трогаем.
            if (matching?.isDeleted == true && !msg.isDeleted) {
                // Such a message is neither reinserted nor used to restore the row, although its
                // srv_ hash was already copied above.
                continue
            }

            // Изменились флаги удаления или рекламы — заменяем локальную строку серверной версией,
            // сохраняя локальный id и, для медиа, локальный файл.
            if (matching != null && (msg.isDeleted || matching.isDeleted ||
                        msg.isAdvertisement != matching.isAdvertisement)
            ) {
                // Reusing matching.id targets the local row's key instead of adding a row with a
                // fresh id. sendStatus is cleared, and localFileUri is kept only when the message
                // has a mediaUrl.
                messageDao.insertMessage(
                    msg.copy(
                        id = matching.id,
                        accountOwnerUserId = myUserId,
                        localFileUri = if (msg.mediaUrl != null) matching.localFileUri else null,
                        sendStatus = null
                    )
                )
                continue
            }

            // A message counts as new only if none of its three keys is known yet. Adding the keys
            // here blocks repeats later in the same batch. An empty hash skips the hash test.
            if ((hash.isEmpty() || hash !in existingHashes) && sig !in existingSigs && recentSig !in existingRecent) {
                if (hash.isNotEmpty()) existingHashes.add(hash)
                existingSigs.add(sig)
                existingRecent.add(recentSig)
                newMessagesToInsert.add(
                    msg.copy(
                        accountOwnerUserId = myUserId
                    )
                )
            }
        }

        if (newMessagesToInsert.isNotEmpty()) {
            messageDao.insertMessages(newMessagesToInsert)
        }

        // Превью чата строим по хронологически новейшему серверному сообщению.
        val newestServerMsg = sortedAscending.lastOrNull() ?: newMessagesToInsert.lastOrNull()
        if (newestServerMsg == null) return newMessagesToInsert.size

        val exChat = chatDao.getChatByIdAndAccount(chatId, myUserId) ?: chatDao.getChatById(chatId)
        val displayPreview = when {
            newestServerMsg.mediaType == "IMAGE" -> "📷 ${newestServerMsg.text.takeIf { it.isNotBlank() } ?: "Фотография"}"
            newestServerMsg.mediaType == "VIDEO" -> "🎥 ${newestServerMsg.text.takeIf { it.isNotBlank() } ?: "Видеозапись"}"
            newestServerMsg.mediaType == "VOICE" -> "🎤 Голосовое сообщение"
            newestServerMsg.mediaType == "AUDIO" -> "🎵 ${newestServerMsg.text.takeIf { it.isNotBlank() } ?: "Аудиозапись"}"
            newestServerMsg.mediaType == "ROUND_VIDEO" -> "⚪ Видеосообщение"
            newestServerMsg.mediaType == "STICKER" -> "⭐ Стикер"
            newestServerMsg.mediaType == "FILE" -> "📎 Файл: ${newestServerMsg.fileName ?: "Документ"}"
            newestServerMsg.mediaType == "STREAK_INVITE" -> "🔥 Серия общения"
            newestServerMsg.text.isNotBlank() -> newestServerMsg.text
            else -> "[Вложение]"
        }

        // Chats whose id starts with "saved" get no "Вы:" prefix, even for own messages.
        val chatPreview = if (newestServerMsg.isFromMe && !chatId.startsWith("saved")) "Вы: $displayPreview" else displayPreview
        val chatName = exChat?.name ?: if (chatId.startsWith("saved")) "Избранное" else "Собеседник"
        val chatUsername = exChat?.username ?: ""
        val chatAvatar = exChat?.avatarUrl
        val chatTimestamp = newestServerMsg.timestamp
        // Время активности чата: createdAtMs сообщения, а если его нет — текущее время.
        val incomingLastActivity = if (newestServerMsg.createdAtMs > 0) newestServerMsg.createdAtMs else System.currentTimeMillis()

        // Every call passes unreadCount 0 to the chat update.
        chatDao.touchChatWithMessage(
            chatId = chatId,
            accountOwnerUserId = myUserId,
            chatName = chatName,
            username = chatUsername,
            avatarUrl = chatAvatar,
            lastMsg = chatPreview,
            timestamp = chatTimestamp,
            unreadCount = 0,
            lastActivityMs = incomingLastActivity
        )

        return newMessagesToInsert.size
    }

}
