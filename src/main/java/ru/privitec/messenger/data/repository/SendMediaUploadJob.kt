/*
 * Sends one media message from start to finish. A local attachment is first copied into the
 * messenger's storage, then uploaded with throttled progress writes. A remote URL or non-media
 * content goes straight to message creation. Outside the saved chat, a server message is created
 * with a retry, and a sent notification is fired. The message is then mirrored into a recipient
 * account on this device. repository.mediaUploadCalls holds the live HTTP call per msgId so a
 * cancel can abort it, and every outcome ends with a status of READ, SENT, CANCELLED or FAILED.
 */
package ru.privitec.messenger.data.repository

import android.util.Log
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privitec.messenger.data.files.PrivitecFileStorage
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserEntity

/**
 * Отправка медиа: локальная копия → загрузка на сервер → сообщение на сервере → копия для локального аккаунта получателя.
 *
 * @param processedMediaUrl путь к вложению или уже готовая http(s)-ссылка
 * @param isMedia true, если локальное вложение нужно скопировать и загрузить на сервер
 */
internal suspend fun sendMediaUploadJob(
    repository: MessengerRepository,
    processedMediaUrl: String,
    isMedia: Boolean,
    fileName: String?,
    msgId: Long,
    myId: String,
    isSavedChat: Boolean,
    caption: String,
    user: UserEntity?,
    previewText: String,
    currentTime: String,
    nowMs: Long,
    myMessage: MessageEntity,
    mediaType: String,
    chatId: String,
) {
    try {
        // An http(s) link is never copied or uploaded; it is sent exactly as given.
        val isRemoteUrl = processedMediaUrl.startsWith("https://") || processedMediaUrl.startsWith("http://")

        // The upload runs only for a local attachment. Otherwise processedMediaUrl passes through
        // unchanged, and if it is blank the message content falls back to previewText.
        val uploadedUrl: String = if (isMedia && !isRemoteUrl) {
            val appCtx = repository.context
                ?: throw IllegalStateException("Нет контекста для чтения файла")

            // 1) Сохраняем локальную копию в папку мессенджера
            val downloadsUri = PrivitecFileStorage.copyToDownloads(
                context = appCtx,
                source = processedMediaUrl,
                requestedName = fileName ?: "file"
            )

            // Обновляем превью в чате на локальный файл
            repository.messageDao.updateLocalFileUri(msgId, downloadsUri)

            // 2) Загрузка на сервер из локальной копии
            var lastProgressWrite = 0L
            // These hold the last values the callback reported, so the final updateMessageUploaded
            // call records the real totals.
            var uploadedBytes = 0L
            var uploadTotalBytes = 0L
            val uploaded = repository.apiClient.uploadFile(
                appCtx,
                downloadsUri,
                fileName ?: "file",
                myId,
                onProgress = { sent, total, speed ->
                    uploadedBytes = sent
                    uploadTotalBytes = total
                    val now = System.currentTimeMillis()
                    // Прогресс пишем не чаще раза в 250 мс и по завершении загрузки.
                    if (now - lastProgressWrite >= 250L || (total > 0 && sent >= total)) {
                        // The first callback always writes because lastProgressWrite starts at 0.
                        // After that, a write at time t blocks the next until t+250 ms, except for
                        // the callback where sent reaches total. Writes are launched in
                        // repository.scope so the callback never suspends.
                        lastProgressWrite = now
                        repository.scope.launch {
                            repository.messageDao.updateMessageTransfer(msgId, sent, total, speed)
                        }
                    }
                },
                onCallCreated = { call -> repository.mediaUploadCalls[msgId] = call }
            )
            // The upload has returned, so the call is dropped and a later cancel no longer targets
            // it.
            repository.mediaUploadCalls.remove(msgId)
            uploaded.also {
                repository.messageDao.updateMessageUploaded(msgId, it, uploadedBytes, uploadTotalBytes)
            }
        } else {
            processedMediaUrl
        }

        var captionToSend = caption
        if (captionToSend.isNullOrBlank()) {
            // A blank caption becomes the file name only for FILE or AUDIO with a known name.
            // Otherwise it stays empty and is sent as null through ifBlank.
            captionToSend = if ((mediaType == "FILE" || mediaType == "AUDIO") && fileName != null) {
                fileName
            } else ""
        }

        // The saved chat creates no server message and is marked READ directly.
        if (isSavedChat) {
            repository.messageDao.updateMessageStatus(msgId, "READ")
        } else {
            // Both attempts carry the same client message id.
            val clientMsgId = UUID.randomUUID().toString()
            var remoteId: String? = null
            var attempt = 0
            // There are at most two attempts, 1.5 s apart, and the loop stops at the first
            // non-blank server id.
            while (attempt < 2 && remoteId.isNullOrBlank()) {
                if (attempt > 0) delay(1500)
                remoteId = repository.apiClient.createMessageWithServerId(
                    chatId = chatId,
                    senderId = myId,
                    content = if (uploadedUrl.isNotBlank()) uploadedUrl else previewText,
                    type = mediaType,
                    caption = captionToSend.ifBlank { null },
                    mediaUrl = uploadedUrl,
                    fileName = fileName,
                    clientMessageId = clientMsgId
                )
                attempt++
            }
            // This exception reaches the generic catch, so the message ends as FAILED.
            if (remoteId.isNullOrBlank()) {
                throw IllegalStateException("Сервер не подтвердил сохранение сообщения с вложением")
            }
            // The server id is stored with a prefix, so server id 42 becomes hash "srv_42".
            repository.messageDao.updateMessageHash(msgId, "srv_$remoteId")
            repository.messageDao.updateMessageStatus(msgId, "SENT")
        }

        // The notification is not awaited. It also runs for the saved chat and sends the original
        // caption, not the file-name fallback.
        repository.scope.launch {
            repository.notifyMediaSent(
                receiverId = chatId,
                senderId = myId,
                mediaUrl = uploadedUrl,
                mediaType = mediaType,
                caption = caption,
                originalFileName = fileName
            )
        }

        if (isSavedChat) return

        // The recipient copy carries the uploaded URL instead of the local path.
        copyMessageToRecipientAccount(repository, myId, user, previewText, currentTime, nowMs, myMessage.copy(mediaUrl = uploadedUrl), chatId)
    } catch (e: CancellationException) {
        // The in-flight call is aborted if it is still registered. The status is written under
        // NonCancellable because the job is already cancelled, and rethrowing keeps the
        // cancellation propagating.
        repository.mediaUploadCalls.remove(msgId)?.cancel()
        withContext(NonCancellable) { repository.messageDao.updateMessageStatus(msgId, "CANCELLED") }
        throw e
    } catch (e: Exception) {
        Log.e("MessengerRepo", "Ошибка отправки вложения: ${e.message}", e)
        // A cancel that aborts the HTTP call ends here, in an already cancelled job.
        withContext(NonCancellable) { repository.messageDao.updateMessageStatus(msgId, "FAILED") }
    } finally {
        // Both maps are cleared for this msgId whatever the outcome.
        repository.mediaUploadJobs.remove(msgId)
        repository.mediaUploadCalls.remove(msgId)
    }
}

/**
 * Копия отправленного сообщения для аккаунта получателя, если он тоже на этом устройстве.
 */
internal suspend fun copyMessageToRecipientAccount(
    repository: MessengerRepository,
    myId: String,
    user: UserEntity?,
    previewText: String,
    currentTime: String,
    nowMs: Long,
    myMessage: MessageEntity,
    chatId: String,
) {
        // Локально создаём/обновляем чат с получателем, если он тоже аккаунт на этом устройстве
        val recipientAccount = repository.userDao.getAllAccounts().firstOrNull { u ->
            u.id != myId && (
                u.id == chatId ||
                (!u.username.isNullOrBlank() && u.username.removePrefix("@").equals(chatId.removePrefix("@"), ignoreCase = true))
            )
        } ?: return

        // This point is reached only when another account on the device matches chatId, either by
        // id or by username ignoring a leading "@" and case, so "@Ivan" matches "ivan". For that
        // account the peer is the sender, so the chat is keyed by myId and its unread count grows
        // by 1.
        repository.chatDao.touchChatWithMessage(
            chatId = myId,
            accountUserId = recipientAccount.id,
            name = user?.name ?: "Собеседник",
            username = user?.username ?: "",
            avatarUrl = user?.avatarUrl,
            lastMessage = previewText,
            time = currentTime,
            unreadDelta = 1,
            updatedAt = nowMs
        )

        // The id is reset to 0L so the copy does not carry the sender row's id, and accountUserId
        // moves the row into the recipient's account.
        val localCopy = myMessage.copy(
            id = 0L,
            senderId = myId,
            accountUserId = recipientAccount.id,
            status = "SENT"
        )
        repository.messageDao.insertMessage(localCopy)
}

