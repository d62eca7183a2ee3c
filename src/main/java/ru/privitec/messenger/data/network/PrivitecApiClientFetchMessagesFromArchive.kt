/*
 * Fetches one chat's history from the archive server and maps each JSON element to a
 * MessageEntity, decrypting content with the chat id. It sends no auth header, touches no history
 * flags and reads no deleted, ad or sender-name fields. Non-success responses and any exception
 * both give an empty list.
 */
package ru.privitec.messenger.data.network

import android.net.Uri
import android.util.Log
import com.google.gson.JsonArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.local.MessageEntity

internal suspend fun PrivitecApiClient.fetchMessagesFromArchiveBody(chatId: String, myUserId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
    // Uri.encode percent-encodes, so a chatId of "a b" becomes "a%20b", not the "+" form of the
    // main fetch.
    val url = "${PrivitecApiClient.ARCHIVE_SERVER_URL}/api/archive/messages/${Uri.encode(chatId)}?userId=${Uri.encode(myUserId)}"
    try {
        val request = Request.Builder().url(url).build()
        // A non-array body or a non-object element throws into the catch below, which returns an
        // empty list.
        client.newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                val bodyStr = response.body?.string() ?: return@withContext emptyList()
                val array = gson.fromJson(bodyStr, JsonArray::class.java)
                val messagesList = mutableListOf<MessageEntity>()

                for (i in 0 until array.size()) {
                    val message = array[i].asJsonObject
                    val idStr = asSafeString(message["id"]) ?: ""
                    val senderId = asSafeString(message["senderId"]) ?: ""
                    // A missing content becomes an empty string; it is still decrypted and, for
                    // non-TEXT types, also becomes the media URL.
                    val rawContent = asSafeString(message["content"]) ?: ""
                    val decryptedContent = PrivitecCrypto.decryptMessage(rawContent, chatId)
                    val createdAt = asSafeString(message["createdAt"]) ?: ""
                    val timeFormatted = formatServerTime(createdAt)
                    val isFromMe = senderId == myUserId
                    val type = message["type"]?.let { asSafeString(it) }?.uppercase() ?: "TEXT"
                    val caption = message["caption"]?.let { asSafeString(it) } ?: ""
                    val parsedMs = parseIsoToMillis(createdAt)
                    // A non-positive parse result from a missing or unparsable createdAt falls
                    // back to the current time.
                    val effectiveCreatedAt = if (parsedMs > 0L) parsedMs else System.currentTimeMillis()

                    // Sender names are only the fixed labels for own and other messages. FILE and
                    // AUDIO take the caption as file name even when it is empty. The hash uses the
                    // "arch_" prefix, so id 42 gives "arch_42", distinct from the main fetch's
                    // "srv_42".
                    messagesList.add(
                        MessageEntity(
                            chatId = chatId,
                            accountUserId = myUserId,
                            text = if (type == "TEXT") decryptedContent else caption,
                            senderName = if (isFromMe) "Я" else "Собеседник",
                            senderId = senderId,
                            isFromMe = isFromMe,
                            timestamp = timeFormatted,
                            status = "READ",
                            mediaUrl = if (type != "TEXT") rawContent else null,
                            mediaType = type,
                            fileName = if (type == "FILE" || type == "AUDIO") caption else null,
                            sha256Hash = if (idStr.isNotEmpty()) "arch_$idStr" else null,
                            createdAtMs = effectiveCreatedAt
                        )
                    )
                }
                return@withContext messagesList
            }
        }
    } catch (e: Exception) {
        // Errors are logged without the URL, and the function then returns an empty list.
        Log.w("PrivitecApi", "Ошибка fetchMessagesFromArchive: ${e.message}")
    }
    emptyList()
}
