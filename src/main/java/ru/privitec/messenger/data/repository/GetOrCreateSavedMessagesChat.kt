package ru.privitec.messenger.data.repository

suspend fun MessengerRepository.getOrCreateSavedMessagesChat(userId: String) {
    // Failures are swallowed, so callers never learn whether the chat exists.
    try {
        apiClient.getOrCreateSavedChat(userId)
    } catch (_: Exception) { }
}
