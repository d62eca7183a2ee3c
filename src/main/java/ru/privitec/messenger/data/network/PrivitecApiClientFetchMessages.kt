/*
 * Fetches one chat's history for an account from the main API and maps each JSON element to a
 * MessageEntity. It records the outcome in the client's shared historyAvailable and historyResets
 * maps, keyed "userId:chatId": whether the fetch succeeded, and any reset time the server reports.
 * Content is decrypted with the chat id, and sender, media and file fields come from fallback
 * keys. Any failure yields an empty list.
 */
package ru.privitec.messenger.data.network

import android.util.Log
import com.google.gson.JsonArray
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.security.AuthSessionStore

internal suspend fun PrivitecApiClient.fetchMessagesBody(chatId: String, myUserId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
    // URLEncoder uses form encoding, so a chatId of "a b" becomes "a+b" in the path.
    val url = "${PrivitecApiClient.BASE_URL}/messages/${URLEncoder.encode(chatId, "UTF-8")}?userId=${URLEncoder.encode(myUserId, "UTF-8")}"
    // Cleared before the request so it stays false on any exception or non-success status; only a
    // successful response sets it true.
    historyAvailable["$myUserId:$chatId"] = false
    try {
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "PrivitecAndroid/3.7.52")
        // Bearer auth is added only when a context exists and a token is stored for this user.
        appContext?.let { ctx ->
            val token = AuthSessionStore(ctx).read(myUserId)
            if (token != null) request.header("Authorization", "Bearer $token")
        }
        client.newCall(request.build()).execute().use { response ->
            if (response.isSuccessful) {
                historyAvailable["$myUserId:$chatId"] = true
                // The server may report when the chat history was last reset
                response.header("X-Privitec-History-Reset")?.toLongOrNull()?.let { resetAt ->
                    historyResets["$myUserId:$chatId"] = resetAt
                }
                // Returning inside use still closes the response; historyAvailable is already true
                // here, so an empty body still counts as available history.
                val bodyStr = response.body?.string() ?: return@withContext emptyList()
                // A non-array body or a non-object element throws and is caught below, so the
                // whole fetch returns an empty list.
                val array = gson.fromJson(bodyStr, JsonArray::class.java)
                val messagesList = mutableListOf<MessageEntity>()

                for (i in 0 until array.size()) {
                    val message = array[i].asJsonObject
                    val idStr = asSafeString(message["id"]) ?: ""
                    val senderId = asSafeString(message["senderId"]) ?: ""
                    // A message is an ad when isAd is "1" or "true", or when its uppercased type
                    // is AD, ADVERTISEMENT or SPONSORED; a missing isAd fails the first test.
                    val isAd = message["isAd"]?.let { asSafeString(it) }
                        .let { it == "1" || it == "true" } ||
                        message["type"]?.let { asSafeString(it) }
                            ?.uppercase() in listOf("AD", "ADVERTISEMENT", "SPONSORED")
                    val isDeleted = message["isDeleted"]?.let { asSafeString(it) }.let { it == "1" || it == "true" }
                    val canViewDeleted = message["canViewDeleted"]?.let { asSafeString(it) } == "true"
                    // deletedContent replaces content only when the server allows viewing it; if
                    // the chosen field is absent, the deleted-message placeholder is used and
                    // still goes through decryption.
                    val rawContent = when {
                        isDeleted && canViewDeleted -> message["deletedContent"]?.let { asSafeString(it) }
                        else -> message["content"]?.let { asSafeString(it) }
                    }
                        ?: "Сообщение удалено"
                    val decryptedContent = PrivitecCrypto.decryptMessage(rawContent, chatId)
                    val createdAt = asSafeString(message["createdAt"]) ?: ""
                    val timeFormatted = formatServerTime(createdAt)
                    val isFromMe = senderId == myUserId
                    // A deleted message the user may not view is forced to TEXT, so its text comes
                    // from decrypted content and its content is never taken as a media URL.
                    val type = when {
                        isDeleted && !canViewDeleted -> "TEXT"
                        else -> message["type"]?.let { asSafeString(it) }?.uppercase() ?: "TEXT"
                    }

                    // A sender that is present but is not a JSON object makes getAsJsonObject
                    // throw, which empties the whole result through the outer catch.
                    var senderName = message["senderName"]?.let { asSafeString(it) }
                    if (senderName == null) {
                        senderName = if (message.has("sender") && !message["sender"].isJsonNull) {
                            message.getAsJsonObject("sender")["name"]?.let { asSafeString(it) }
                        } else null
                    }

                    val finalSenderName = if (isFromMe) "Я"
                    else senderName ?: "Собеседник"

                    // For non-TEXT types the raw content is the last fallback, so an IMAGE with
                    // neither mediaUrl nor url uses its content string.
                    val mediaUrl = message["mediaUrl"]?.let { asSafeString(it) }
                        ?: message["url"]?.let { asSafeString(it) }
                        ?: if (type != "TEXT") rawContent else null
                    val caption = message["caption"]?.let { asSafeString(it) } ?: ""
                    val fileName = when (type) {
                        "FILE" -> message["fileName"]?.let { asSafeString(it) }?.takeIf { it.isNotBlank() } ?: caption.ifBlank { "Файл" }
                        "AUDIO" -> caption.ifBlank { "Аудиозапись.mp3" }
                        else -> null
                    }
                    val parsedMs = parseIsoToMillis(createdAt)
                    // A non-positive parse result, as from an empty or unparsable createdAt, is
                    // replaced by the current time.
                    val effectiveCreatedAt = if (parsedMs > 0L) parsedMs else System.currentTimeMillis()

                    // Status is always READ; the server id becomes "srv_" plus the id, e.g. id 42
                    // gives "srv_42", and a missing id leaves it null.
                    messagesList.add(
                        MessageEntity(
                            chatId = chatId,
                            accountUserId = myUserId,
                            text = if (type == "TEXT") decryptedContent else caption,
                            senderName = finalSenderName,
                            senderId = senderId,
                            isFromMe = isFromMe,
                            timestamp = timeFormatted,
                            status = "READ",
                            mediaUrl = mediaUrl,
                            mediaType = type,
                            fileName = fileName,
                            sha256Hash = if (idStr.isNotEmpty()) "srv_$idStr" else null,
                            createdAtMs = effectiveCreatedAt,
                            isDeleted = isDeleted,
                            isAdvertisement = isAd
                        )
                    )
                }
                return@withContext messagesList
            }
        }
    } catch (e: Exception) {
        // Any exception is logged with the URL and swallowed, falling through to the empty list.
        Log.w("PrivitecApi", "Ошибка загрузки сообщений с $url: ${e.message}")
    }
    emptyList()
}
