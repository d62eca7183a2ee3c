package ru.privitec.messenger.data.repository

import java.util.UUID
import org.json.JSONObject

suspend fun MessengerRepository.archiveIncomingMessage(
    data: JSONObject, chatKey: String?, senderUid: String?,
    msgType: String, content: String?, caption: String,
    createdAtRaw: String
) {
    try {
        // With no server id, each call sends a fresh random UUID.
        val serverMsgId = data.optString("id").ifEmpty { UUID.randomUUID().toString() }
        // A null chatKey, senderUid or content throws here and is silently dropped. Empty
        // caption or createdAt is sent as null.
        apiClient.archiveMessageToServer2(
            id = serverMsgId,

            chatId = chatKey!!,
            senderId = senderUid!!,
            content = content!!,
            type = msgType,
            caption = caption.takeIf { it.isNotEmpty() },
            createdAt = createdAtRaw.takeIf { it.isNotEmpty() }
        )
    } catch (_: Exception) { }
}
