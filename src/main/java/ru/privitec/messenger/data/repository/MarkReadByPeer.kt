/*
 * Marks the local user's own messages in a chat as read when another participant reports reading
 * them; read events from the local user are ignored.
 */
package ru.privitec.messenger.data.repository

import android.util.Log

suspend fun MessengerRepository.markReadByPeer(readerUid: String, cid: String) {
    val ownUid = userDao.getUserProfile()?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
    if (readerUid != ownUid) {
        // A cid equal to our own uid means the chat is keyed by the reader's uid.
        val actualChatId = if (cid == ownUid) readerUid else cid
        Log.d("MessengerRepo", "👁️ Собеседник ($readerUid) прочитал наши сообщения в чате $actualChatId")
        messageDao.markMyMessagesAsRead(actualChatId)
    }
}
