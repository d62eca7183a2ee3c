package ru.privitec.messenger.data.repository

import android.util.Log
import kotlin.coroutines.cancellation.CancellationException

suspend fun MessengerRepository.sendRestMessage(chatId: String, myId: String, text: String, replyToId: Long?, msgId: Long) {
    // A failed send marks the message FAILED; a cancellation goes on to the caller.
    try {
        val serverId = apiClient.createMessageWithServerId(chatId, myId, text, "TEXT", replyToId = replyToId?.toString())
        // A null or blank id is a send that the server did not take.
        if (!serverId.isNullOrBlank()) messageDao.updateMessageHash(msgId, "srv_$serverId")
        else messageDao.updateMessageStatus(msgId, "FAILED")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("MessengerRepo", "REST отправка не удалась: ${e.message}")
        messageDao.updateMessageStatus(msgId, "FAILED")
    }
}
