package ru.privitec.messenger.data.repository

import android.app.Application
import android.util.Log
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    db: PrivitecDatabase,
    application: Application
) {
    private val userDao: UserDao = db.userDao()

    private val apiClient = PrivitecApiClient(application)
    private val socketService = PrivitecSocketService(application)

    // Returns the number of messages restored from the server
    suspend fun syncAllCloudData(): Int {
        var totalRestored = 0
        // Without a stored profile there is no account id to sync for, so nothing is fetched and 0
        // is returned.
        val profile = userDao.getUserProfile() ?: return 0
        val myId = profile.id
        try {
            val serverChats = apiClient.fetchChats(myId)
            if (serverChats.isEmpty()) return totalRestored // Сервер пуст или недоступен
            syncServerChatsSafely(serverChats, myId)
            for (chat in serverChats) {
                val serverMessages = apiClient.fetchMessages(chat.id, myId)
                val inserted = insertServerMessagesDeduplicated(chat.id, myId, serverMessages)
                // Counts accumulate per chat, so if a later chat throws, the messages already
                // inserted are still reported.
                totalRestored += inserted
            }
        } catch (e: Exception) {
            Log.e("MessengerRepo", "Ошибка syncAllCloudData: ${e.message}", e)
        }
        return totalRestored
    }
    suspend fun switchAccount(userId: String) {
        // Checked before any state changes, so a rejected id leaves the current active account
        // untouched.
        if (isLegacyAccount(userId)) {
            Log.w("MessengerRepo", "Попытка переключиться на устаревший демо-аккаунт заблокирована: $userId")
            return
        }
        // Clearing every account first leaves exactly the requested one active.
        userDao.deactivateAllAccounts()
        userDao.activateAccount(userId)
        backupAccounts()
        // Гарантируем наличие "Избранное" для нового аккаунта
        getOrCreateSavedMessagesChat(userId)
        // Переподключаем сокет для нового аккаунта
        socketService.disconnect()
        initSocketConnection()
        // Загружаем чаты и сообщения нового аккаунта с сервера
        try {
            val serverChats = apiClient.fetchChats(userId)
            if (serverChats.isEmpty()) return
            syncServerChatsSafely(serverChats, userId)
            // Messages are pulled for at most the first 15 server chats.
            for (chat in serverChats.take(15)) {
                syncMessagesForChat(chat.id, userId)
            }
        } catch (e: Exception) {
            // A failed sync does not undo the switch.
            Log.w("MessengerRepo", "Ошибка синхронизации при смене аккаунта: ${e.message}")
        }
    }
    suspend fun addSecondAccount(
        name: String,
        username: String,
        phone: String,
        bio: String = "Пользователь PRIVITEC ⚡"
    ) {
        // "privitec" becomes "@privitec" here, and cloudUsername below stores "privitec".
        val cleanUsername = if (!username.startsWith("@")) "@$username" else username
        val secondId = "account_" + System.currentTimeMillis().toString()
        val newUser = UserEntity(
            id = secondId,
            displayName = name,
            phoneNumber = phone,
            username = cleanUsername,
            bio = bio,
            status = "Доступен",
            profileImageLocalPath = null,
            isActive = false,
            cloudUsername = cleanUsername.trimStart('@'),
            notificationSound = ""
        )
        userDao.saveUserProfile(newUser)
        getOrCreateSavedMessagesChat(secondId)
        backupAccounts()
    }
    companion object {
    }
}
