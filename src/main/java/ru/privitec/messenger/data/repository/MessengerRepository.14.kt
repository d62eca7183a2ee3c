package ru.privitec.messenger.data.repository

import android.content.Context
import android.util.Log
import org.json.JSONObject
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.data.network.AvatarUrls
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.security.AuthSessionStore

class MessengerRepository(
    internal val context: Context?,
    internal val userDao: UserDao,
    private val socketService: PrivitecSocketService,
    private val apiClient: PrivitecApiClient
) {

    suspend fun acceptSecureAuth(result: JSONObject) {
        val userJson = result.getJSONObject("user")
        val userId = userJson.getString("id")
        val accessToken = result.getString("accessToken")
        require(userId.isNotBlank() && accessToken.length >= 40)
        AuthSessionStore(requireNotNull(context)).save(userId, accessToken)

        val login = userJson.optString("username").takeIf { it != "null" }.orEmpty()
        userDao.deactivateAllAccounts()
        val avatarUrl = userJson.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" }?.let { rawUrl ->
            when {
                rawUrl.startsWith("https://") || rawUrl.startsWith("http://") -> rawUrl
                rawUrl.startsWith("/") -> "https://app.example$rawUrl"
                rawUrl.startsWith("files/") || rawUrl.startsWith("uploads/") -> "https://app.example/$rawUrl"
                else -> "https://app.example/uploads/$rawUrl"
            }
        }
        userDao.saveUserProfile(UserEntity(
            id = userId,
            name = userJson.optString("name", "Пользователь"),
            phone = userJson.optString("phone").takeIf { it != "null" }.orEmpty(),
            username = "@$login", avatarUrl = avatarUrl,
            isActive = true, login = login, password = ""
        ))
        backupAccounts()
        getOrCreateSavedMessagesChat(userId)
        socketService.disconnect()
        initSocketConnection()
    }

    suspend fun login(loginOrPhone: String, pass: String): AuthResult {
        val result = apiClient.login(loginOrPhone, pass)
        if (result.success && result.userId != null) {
            val remoteAvatarUrl = result.avatarUrl?.let { AvatarUrls.resolve(it) }
            val user = UserEntity(
                id = result.userId,
                name = result.name ?: result.username ?: loginOrPhone,
                phone = result.phone ?: "",
                username = if (result.username?.startsWith("@") == true) result.username else "@${result.username ?: loginOrPhone}",
                bio = result.bio ?: "Пользователь PRIVITEC ⚡",
                status = "Доступен",
                avatarUrl = remoteAvatarUrl,
                isActive = true, login = loginOrPhone, password = pass
            )
            userDao.deactivateAllAccounts()
            userDao.saveUserProfile(user)
            backupAccounts()
            getOrCreateSavedMessagesChat(result.userId)
            socketService.disconnect()
            socketService.connect(result.userId)
            try {
                val serverChats = apiClient.fetchChats(result.userId)
                if (serverChats.isNotEmpty()) {
                    syncServerChatsSafely(serverChats, result.userId)
                    serverChats.take(15).forEach { chat ->
                        syncMessagesForChat(chat.id, result.userId)
                    }
                }
            } catch (e: Exception) {
                Log.w("MessengerRepo", "Ошибка загрузки чатов после логина: ${e.message}")
            }
            return result
        }

        // Если сервер не подтвердил вход, пробуем авторизоваться по локальной базе.
        val localUser = userDao.getUserByLogin(loginOrPhone.trim())
        if (localUser != null && localUser.password == pass.trim() && !isLegacyUser(localUser)) {
            userDao.deactivateAllAccounts()
            userDao.activateAccount(localUser.id)
            backupAccounts()
            getOrCreateSavedMessagesChat(localUser.id)
            socketService.disconnect()
            socketService.connect(localUser.id)
            return AuthResult(
                success = true,
                userId = localUser.id,
                username = localUser.username,
                name = localUser.name
            )
        }
        return result
    }

}
