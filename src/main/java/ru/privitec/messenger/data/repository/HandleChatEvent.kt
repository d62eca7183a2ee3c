package ru.privitec.messenger.data.repository

import org.json.JSONObject

suspend fun MessengerRepository.handleChatEvent(event: JSONObject) {
    // Nothing is handled until a local profile exists.
    val ownUid = userDao.getUserProfile()?.id ?: return
    val eventChatId = event.optString("chatId")

    // FOR_ME deletes the rows locally without a resync. Other events need a non-blank chatId.
    if (event.optString("type") == "FOR_ME") {
        val targetMsgId = event.optString("id")
        val messagesToDelete = messageDao.getExistingMessagesForChatAndAccount(eventChatId, ownUid).filter {
            // Matches server-synced rows by "srv_" plus the id, or local rows by their own id.
            it.sha256Hash == "srv_$targetMsgId" || it.id.toString() == targetMsgId
        }
        for (msg in messagesToDelete) messageDao.deleteMessage(msg.id)
    } else if (eventChatId.isNotBlank()) {
        val targetMsgId = event.optString("id")
        val messagesToDel = messageDao.getExistingMessagesForChatAndAccount(eventChatId, ownUid).filter {
            // A row with a server id is matched by it alone: its own id may be another message's server id.
            it.sha256Hash == "srv_$targetMsgId" || (it.sha256Hash?.startsWith("srv_") != true && it.id.toString() == targetMsgId)
        }
        for (msg in messagesToDel) {
            // Deleted for everyone: keep the row but mark it as deleted
            messageDao.insertMessage(msg.copy(isDeleted = true))
        }
        // Pulls the chat again after marking.
        syncMessagesForChat(eventChatId, ownUid)
    }
}
