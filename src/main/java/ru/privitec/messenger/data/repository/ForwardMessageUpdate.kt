package ru.privitec.messenger.data.repository

// ── Helpers ───────────────────────────────────────────────────────────────────

/**
 * After a forwarded message was sent, store its server id (as "srv_<id>" hash)
 * when one was returned, then mark the message READ.
 */
internal suspend fun MessengerRepository.forwardMessageUpdate(serverMessageId: String?, newMsgId: Long) {
    // A null or blank server id leaves the stored hash unchanged.
    if (!serverMessageId.isNullOrBlank()) {
        messageDao.updateMessageHash(newMsgId, "srv_$serverMessageId")
    }
    // The status becomes READ even when no server id came back.
    messageDao.updateMessageStatus(newMsgId, "READ")
}
