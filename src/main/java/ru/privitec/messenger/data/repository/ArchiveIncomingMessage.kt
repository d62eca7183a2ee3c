package ru.privitec.messenger.data.repository

import java.util.UUID
import org.json.JSONObject

suspend fun MessengerRepository.archiveIncomingMessage(
    data: JSONObject, chatKey: String?, senderUid: String?,
    msgType: String, contentToSave: String?, mediaUrl: String,
    createdAtRaw: String
) {
    try {
        // With no server id, each call sends a fresh random UUID.
        val serverMsgId = data.optString("id").ifEmpty { UUID.randomUUID().toString() }
        // A null chatKey, senderUid or contentToSave throws here and is silently dropped. Empty
        // mediaUrl or createdAt is sent as null.
        apiClient.archiveMessageToServer2(
            id = serverMsgId,

            chatId = chatKey!!,
            senderId = senderUid!!,
            content = contentToSave!!,
            type = msgType,
            caption = mediaUrl.takeIf { it.isNotEmpty() },
            createdAt = createdAtRaw.takeIf { it.isNotEmpty() }
        )
    } catch (_: Exception) { }
}
