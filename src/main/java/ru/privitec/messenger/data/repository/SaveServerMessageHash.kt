/*
 * Stores a message's server id in its hash column, prefixed srv_.
 */
package ru.privitec.messenger.data.repository

suspend fun MessengerRepository.saveServerMessageHash(msgId: Long, serverMessageId: String) {
    messageDao.updateMessageHash(msgId, "srv_$serverMessageId")
}
