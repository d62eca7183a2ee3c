package ru.privitec.messenger.data.repository

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserDao
import java.util.concurrent.ConcurrentHashMap

class MessengerRepository(
    private val context: Context? = null,
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val userDao: UserDao,
    private val scope: CoroutineScope
) {

    // Активные задачи загрузки по id сообщения
    private val mediaUploadJobs = ConcurrentHashMap<Long, Job>()

    suspend fun sendMediaMessage(
        chatId: String,
        mediaUrl: String,
        mediaType: String,
        caption: String,
        fileName: String? = null,
        fileSize: String? = null
    ) {
        // Only images are compressed, and only when a context is present.
        val processedMediaUrl = if (mediaType == "IMAGE" && context != null) {
            // Сжимаем на лету
            compressImageFileIfNeeded(context, mediaUrl)
        } else mediaUrl

        val time = getCurrentTimeFormatted()
        val me = userDao.getUserProfile()
        val myId = me?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val name = me?.name ?: "Я"

        // Безопасный текст для колонки, не null
        val safeText = if (caption.isNotBlank()) caption else ""
        // A blank caption falls back to a type label. A FILE with no name shows "Документ".
        val previewText = if (caption.isNotBlank()) {
            caption
        } else {
            when (mediaType) {
                "IMAGE" -> "📷 Фотография"
                "VIDEO" -> "🎥 Видеозапись"
                "STICKER" -> "⭐ Стикер"
                "VOICE" -> "🎤 Голосовое сообщение"
                "ROUND_VIDEO" -> "⚪ Видеосообщение"
                "FILE" -> "📎 Файл: ${fileName ?: "Документ"}"
                else -> "Вложение"
            }
        }

        val isMedia = mediaType in listOf("IMAGE", "FILE", "VIDEO", "AUDIO", "VOICE", "ROUND_VIDEO")
        // Types outside the list, such as STICKER, start as SENT and skip the upload branch.
        val initialStatus = if (isMedia) "UPLOADING" else "SENT"

        val insertTime = System.currentTimeMillis()
        // Only non-HTTP URLs are stored as localPath. A remote URL leaves it null.
        val dbLocalPath = if (!processedMediaUrl.startsWith("http://") && !processedMediaUrl.startsWith("https://")) {
            processedMediaUrl
        } else {
            null
        }

        val entity = MessageEntity(
            chatId = chatId, senderId = myId, senderAccountId = myId, text = safeText,
            senderName = name, isMine = true, time = time, status = initialStatus,
            mediaUrl = processedMediaUrl, mediaType = mediaType,
            fileName = fileName, fileSize = fileSize, localPath = dbLocalPath, updatedAt = insertTime
        )
        val msgId = messageDao.insertMessage(entity)

        // Ищем существующий чат для имени, username и аватара
        val existingChat = chatDao.getChatByIdAndAccount(chatId, myId) ?: chatDao.getChatById(chatId)
        val isSaved = chatId.startsWith("saved") || chatId == "saved"
        val currentChatName = existingChat?.name ?: if (chatId.startsWith("saved")) "Избранное" else "Собеседник"
        val currentChatUsername = existingChat?.username ?: ""

        chatDao.touchChatWithMessage(chatId, myId, currentChatName, currentChatUsername, existingChat?.avatarUrl, previewText, time, 0, insertTime)

        // In a saved chat, a non-media message is marked READ at once. Media keeps UPLOADING until
        // its upload finishes.
        if (!isMedia && isSaved) messageDao.updateMessageStatus(msgId, "READ")

        // Пересчитываем и сохраняем стрик
        val currentChat = chatDao.getChatByIdAndAccount(chatId, myId)
            ?: chatDao.getChatById(chatId)
        // Streaks are skipped for saved chats. The same computed value is written to both the
        // chat-wide row and the per-account row.
        if (currentChat != null && !isSaved) {
            // Инкрементируем для единого ID
            val updatedStreak = calculateUpdatedStreak(currentChat, true)
            chatDao.updateStreak(
                chatId,
                updatedStreak.days,
                updatedStreak.active,
                updatedStreak.myCount,
                updatedStreak.theirCount,
                updatedStreak.lastDate
            )

            // Инкрементируем для аккаунта
            chatDao.updateStreakForAccount(
                chatId,
                myId,
                updatedStreak.days,
                updatedStreak.active,
                updatedStreak.myCount,
                updatedStreak.theirCount,
                updatedStreak.lastDate
            )
        }

        // LAZY start keeps the job from running until it is registered in mediaUploadJobs.
        val uploadJob = scope.launch(start = CoroutineStart.LAZY) {
            try {
                val isLocalFile = !processedMediaUrl.startsWith("http://") && !processedMediaUrl.startsWith("https://")
                if (isLocalFile && isMedia) {
                    // Вычисляем длительность для видеокруга или голосового, если она известна
                    val durationSec = try {
                        // The duration is turned from milliseconds to whole seconds, so 4500
                        // becomes 4. Zero, negative or failed reads give null, and the upload
                        // still goes ahead.
                        context?.let { ctx -> MediaCodecAudioUtils.getAudioDuration(ctx, processedMediaUrl) }
                            ?.let { if (it > 0) it / 1000 else null }
                    } catch (_: Exception) { null }

                    telegramApi.uploadFile(chatId, caption, processedMediaUrl, mediaType, durationSec).fold(
                        onSuccess = { res ->
                            // Сохраняем серверный URL и оставляем локальный путь для кеша
                            val serverMediaUrl = res.url
                            messageDao.updateMessageMediaInfo(msgId, serverMediaUrl, res.fileName, res.fileSize, processedMediaUrl)
                            messageDao.updateMessageStatus(msgId, "SENT")

                            launchAsyncAudioCacheAndSave(serverMediaUrl, msgId)
                        },
                        onFailure = { messageDao.updateMessageStatus(msgId, "SENDING_ERROR") }
                    )
                } else {
                    messageDao.updateMessageStatus(msgId, "SENT")
                }
            } catch (_: Exception) {
                // Any exception, including cancellation of the job, marks the message
                // SENDING_ERROR, and the finally block always drops the job entry.
                messageDao.updateMessageStatus(msgId, "SENDING_ERROR")
            } finally { mediaUploadJobs.remove(msgId) }
        }

        // The job is stored before it starts because it was created lazily, so its finally block
        // can never remove the entry before it is added and leave a stale job behind.
        mediaUploadJobs[msgId] = uploadJob
        uploadJob.start()
    }

}
