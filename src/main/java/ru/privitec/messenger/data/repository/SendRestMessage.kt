package ru.privitec.messenger.data.repository

import android.util.Log

suspend fun MessengerRepository.sendRestMessage(chatId: String, myId: String, text: String, replyToId: Long?, msgId: Long) {
    // Failures are only logged; the caller never sees them.
    try {
        val serverId = apiClient.createMessageWithServerId(chatId, myId, text, "TEXT", replyToId = replyToId?.toString())
        // A null or blank id keeps the old hash.
        if (!serverId.isNullOrBlank()) messageDao.updateMessageHash(msgId, "srv_$serverId")
    } catch (e: Exception) {
        Log.w("MessengerRepo", "REST отправка не удалась: ${e.message}")
    }
}
