/*
 * Processes one message pushed over the socket as JSON. It drops ads for premium accounts, echoes
 * of the user's own messages outside self chats, and repeated deliveries, then maps the message to
 * a local chat id, notifies, stores it in Room and refreshes the chat row and streak. The
 * duplicate checks come before the notification and the insert, so a repeated delivery neither
 * alerts nor stores twice. Archiving runs on a separate coroutine in the repository scope, so its
 * errors never reach this function's catch, and any other exception is only logged.
 */
package ru.privitec.messenger.data.repository

import android.util.Log
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.local.MessageEntity

/**
 * An extension on MessengerRepository that uses its DAOs, apiClient and scope, and reports its
 * outcome only through logs and stored rows.
 */
suspend fun MessengerRepository.handleIncomingSocketMessage(json: JSONObject) {
            try {
                // optString yields an empty string for a missing key, so absent ids continue as
                // blanks, not nulls.
                val chatId = json.optString("chatId")
                val senderId = json.optString("senderId")
                val content = json.optString("content")
                val createdAt = json.optString("createdAt")
                val senderObj = json.optJSONObject("sender")
                val senderName = senderObj?.optString("name") ?: "Собеседник"
                val user = userDao.getUserProfile()
                val myId = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
                
                val hasAdJson = json.optBoolean("isAd")
                // A message counts as an ad through the isAd flag or a type in any letter case,
                // e.g. "sponsored" uppercases to SPONSORED.
                val isAd = hasAdJson || listOf("AD", "ADVERTISEMENT", "SPONSORED").contains(json.optString("type").uppercase())
                
                if (isAd && apiClient.isPremiumAccount(myId)) {
                    return
                }

                // Защита от самоэха через сокет:
                // Если мы получили собственное сообщение из "Избранного", мы должны его сохранить!
                val isFromMe = senderId == myId
                // A chat counts as a self chat if its id starts with saved_, equals saved, or
                // equals the own id with the user as sender.
                val isSelfChat = chatId.startsWith("saved_") || 
                                 chatId == "saved" || 
                                 (chatId == myId && senderId == myId)
                
                // An own message in chat "abc" is skipped here, while one in "saved_x" goes on to
                // be stored.
                if (isFromMe && !isSelfChat) {
                    Log.d("MessengerRepo", "Пропуск собственного эхо-сообщения от сервера")
                    return
                }

                // The partner is the first directUserIds entry that differs from the own id; it is
                // null if the array is absent or holds only the own id.
                val actualPartnerId = json.optJSONArray("directUserIds")?.let { arr ->
                    (0 until arr.length()).map { arr.optString(it) }.find { it != myId }
                }

                // Локальный чат: собеседник для сообщений, адресованных нам, либо уже известный личный чат
                val localChatId = when {
                    // With chatId equal to the own id and another sender, the chat is keyed by
                    // sender: chatId=me and senderId=bob give localChatId bob. The partner branch
                    // below applies only if that chat already exists for this account.
                    chatId == myId && senderId.isNotBlank() && senderId != myId -> senderId
                    actualPartnerId != null && chatDao.getChatByIdAndAccount(actualPartnerId, myId) != null -> actualPartnerId
                    else -> chatId
                }

                // Обработка и сохранение времени сервера
                val createdAtTimeMillis = apiClient.parseIsoToMillis(createdAt).let { if (it <= 0) System.currentTimeMillis() else it }
                // A blank createdAt shows the current local time. The millis above use current
                // time when parsing gives zero or less.
                val incomingTime = if (createdAt.isNotBlank()) apiClient.formatServerTime(createdAt) else getCurrentTimeFormatted()
                // Decryption is given the server chatId, not localChatId.
                val decryptedContent = PrivitecCrypto.decryptMessage(content, chatId)
                val nowMs = System.currentTimeMillis()

                val msgType = json.optString("type", "TEXT").uppercase()
                val caption = json.optString("caption", "")
                // mediaUrl is taken first, then url. If both are empty, a non-text message uses
                // its raw content as the URL and a text message gets null.
                val mediaUrl = json.optString("mediaUrl", "").ifEmpty { json.optString("url", "") }.let { if (it.isEmpty()) (if (msgType != "TEXT") content else null) else it }
                // The explicit checks keep a missing or JSON-null replyToId as null, where optLong
                // alone would return 0.
                val replyToId = if (json.has("replyToId") && !json.isNull("replyToId")) json.optLong("replyToId") else null
                
                val serverMsgId = json.optString("id", "")
                // A blank hash, when the server sends no id, turns off the hash duplicate check
                // below.
                val msgHash = if (serverMsgId.isNotBlank()) "srv_$serverMsgId" else ""

                // Non-text messages store their caption as the message text.
                val contentToSave = if (msgType == "TEXT") decryptedContent else caption

                // 1. Сохранение в Room с двойной защитой от дубликатов (serverId, messageHash, content match)
                val isDuplicateByHash = if (msgHash.isNotBlank()) messageDao.getMessageByHash(msgHash) != null else false
                
                if (isDuplicateByHash) {
                    Log.d("MessengerRepo", "🛡️ Пропуск дубликата сообщения по serverId/hash: $msgHash")
                    return
                }

                // Only TEXT messages get this second check, passing chat, sender, text and
                // creation millis to findRecentDuplicate. Any match ends processing.
                val existingRecent = if (msgType == "TEXT") messageDao.findRecentDuplicate(localChatId, senderId, contentToSave, createdAtTimeMillis) else null
                if (existingRecent != null) {
                    Log.d("MessengerRepo", "🛡️ Пропуск недавнего дубликата сообщения от $senderId в $localChatId")
                    return
                }

                // Уведомление о входящем сообщении
                if (!isFromMe) {
                    val noticeChat = chatDao.getChatByIdAndAccount(localChatId, myId)
                    // A text preview is the message itself. Otherwise the caption is used, or else
                    // a Russian label for the media type.
                    val preview = when {
                        msgType == "TEXT" -> contentToSave
                        caption.isNotBlank() -> caption
                        else -> when (msgType) {
                            "IMAGE" -> "Фотография"
                            "VIDEO" -> "Видео"
                            "VOICE" -> "Голосовое сообщение"
                            else -> "Вложение"
                        }
                    }
                    // The notification title prefers the stored chat name over the sender name.
                    dispatchIncomingNotification(localChatId, noticeChat?.name ?: senderName, preview, serverMsgId, senderObj?.optString("avatarUrl"))
                }
                
                // Only FILE and AUDIO carry a file name, which falls back to the caption when
                // blank.
                val fileName = if (msgType == "FILE" || msgType == "AUDIO") json.optString("fileName", "").ifBlank { caption } else null
                
                // Every stored row is tied to myId, has status SENT, and keeps the srv_ tag or
                // null as sha256Hash.
                val msgEntity = MessageEntity(
                    chatId = localChatId,
                    accountUserId = myId,
                    text = contentToSave,
                    senderId = senderId,
                    senderName = senderName,
                    isFromMe = isFromMe,
                    timestamp = incomingTime,
                    status = "SENT",
                    mediaUrl = mediaUrl,
                    mediaType = msgType,
                    fileName = fileName,
                    replyToId = replyToId,
                    sha256Hash = msgHash.ifBlank { null },
                    isAdvertisement = isAd,
                    createdAtMs = createdAtTimeMillis
                )
                messageDao.insertMessage(msgEntity)
                
                scope.launch {
                    // The archive receives the server chatId and the still encrypted content, not
                    // the local values.
                    archiveIncomingMessage(json, chatId, senderId, msgType, content, caption, createdAt)
                }

                // 2. Обновление Чата (Превью / Badge)
                val existingChat = chatDao.getChatByIdAndAccount(localChatId, myId) ?: chatDao.getChatById(localChatId)
                // Unlike the notification preview, the chat row uses emoji labels and covers more
                // media types.
                val displayLastMsg = when {
                    msgType == "TEXT" -> decryptedContent
                    caption.isNotBlank() -> caption
                    msgType == "IMAGE" -> "📷 Фотография"
                    msgType == "VIDEO" -> "🎥 Видеозапись"
                    msgType == "VOICE" -> "🎤 Голосовое сообщение"
                    msgType == "AUDIO" -> "🎵 Аудиозапись"
                    msgType == "ROUND_VIDEO" -> "⚪ Видеосообщение"
                    msgType == "STICKER" -> "⭐ Стикер"
                    msgType == "FILE" -> "📎 Файл"
                    else -> "[Вложение]"
                }

                // Only messages from others raise the unread count, by one each.
                chatDao.touchChatWithMessage(
                    chatId = localChatId,
                    accountUserId = myId,
                    name = existingChat?.name ?: senderName,
                    username = existingChat?.username ?: "",
                    avatarUrl = existingChat?.avatarUrl,
                    lastMessage = displayLastMsg,
                    time = incomingTime,
                    unreadDelta = if (isFromMe) 0 else 1,
                    updatedAt = nowMs
                )
                // A chat this device did not know (a new group's first message) takes its own name,
                // photo and kind from the server's chat list instead of the sender's name.
                if (existingChat == null) syncServerChatsSafely(apiClient.fetchChats(myId), myId)


                // 3. Расчет и обновление Streak (Огоньки)
                if (existingChat != null) {
                    // An invitation is found by type or by the marker phrase in the decrypted
                    // text.
                    val isInvitation = msgType == "STREAK_INVITE" || decryptedContent.contains("🔥 Приглашение в серию", ignoreCase = true)
                    val streakStatus = calculateUpdatedStreak(existingChat, isFromMe)
                    val finalActive = streakStatus.active || isInvitation
                    // An active streak with zero days is shown as day 1.
                    val finalDays = if (finalActive && streakStatus.days == 0) 1 else streakStatus.days
                    
                    // The streak is written both by chat id alone and by chat id with account,
                    // keeping both kinds of row in step.
                    chatDao.updateStreak(localChatId, finalDays, finalActive, streakStatus.myCount, streakStatus.theirCount, streakStatus.lastDate)
                    chatDao.updateStreakForAccount(localChatId, myId, finalDays, finalActive, streakStatus.myCount, streakStatus.theirCount, streakStatus.lastDate)
                    // The chat partner is marked online with a "just now" label.
                    chatDao.updateOnlineStatus(localChatId, true, "только что")
                }
                Log.d("MessengerRepo", "✅ Новое сообщение от Сервера 1 сохранено в Room и S2: $serverMsgId")
            } catch (e: Exception) {
                Log.e("MessengerRepo", "Ошибка сохранения входящего сокет-сообщения: ${e.message}", e)
            }
        }
