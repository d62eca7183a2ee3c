package ru.privitec.messenger.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.privitec.messenger.data.local.AmoDatabase
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.AvatarUrls
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.ui.theme.AppearancePreferences

class MessengerRepository(context: Context) {
    private val context: Context? = context.applicationContext

    private val chatDao: ChatDao = AmoDatabase.getDatabase(context).chatDao()
    private val messageDao: MessageDao = AmoDatabase.getDatabase(context).messageDao()
    private val userDao: UserDao = AmoDatabase.getDatabase(context).userDao()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val socketService: PrivitecSocketService = PrivitecSocketService.getInstance(context)

    private val apiClient = PrivitecApiClient.getInstance(context)

    private suspend fun uploadProfileAvatar(user: UserEntity): String? {
        if (!AvatarUrls.isLocal(user.avatarUrl)) return AvatarUrls.resolve(user.avatarUrl)
        val appContext = context ?: throw IllegalStateException("Не удалось открыть фотографию")
        val source = user.avatarUrl!!
        // A "file:" URI becomes its filesystem path. Any other local value is passed as is.
        val localPath = if (source.startsWith("file:"))
            Uri.parse(source).path!! else source
        return apiClient.uploadFile(
            appContext,
            localPath,
            "avatar_${System.currentTimeMillis()}.jpg",
            user.id,
            { _, _, _ -> }
        )
    }

    /** Сохраняет профиль в облаке и локально; локальный аватар сначала загружается на сервер. */
    suspend fun saveUserProfile(user: UserEntity) {
        // Ошибка загрузки аватара прерывает сохранение профиля.
        val avatarUrl = uploadProfileAvatar(user)
        // На сервер ник уходит без ведущего "@".
        val normalizedUsername = user.username.removePrefix("@")
        // The local copy keeps the username exactly as entered, including any "@".
        val updated = user.copy(avatarUrl = avatarUrl)
        // Аватар отправляется, только если он задан.
        val patch = JSONObject()
            .put("name", user.name)
            .put("username", normalizedUsername)
            .put("bio", user.bio)
        avatarUrl?.let { patch.put("avatarUrl", it) }
        // The cloud update runs first. If it throws, the local profile, socket avatar and backup
        // are left unchanged.
        apiClient.updateCloudProfile(user.id, patch)
        userDao.saveUserProfile(updated)
        socketService.setCurrentUserAvatar(avatarUrl)
        backupAccounts()
    }

    /**
     * Сверяет аватар профиля с облаком: локальный файл загружается на сервер, иначе берётся
     * облачный URL. Профиль обновляется, только если он не изменился за время запроса.
     */
    private suspend fun syncProfileAvatar(user: UserEntity) {
        try {
            if (AvatarUrls.isLocal(user.avatarUrl)) {
                val serverUrl = uploadProfileAvatar(user)
                val latest = userDao.getUserProfile() ?: return
                // The upload can take a while. If the profile or its avatar changed meanwhile, the
                // result is dropped so a newer local edit is not overwritten.
                if (latest.id != user.id || latest.avatarUrl != user.avatarUrl) return
                apiClient.updateCloudProfile(user.id, JSONObject().put("avatarUrl", serverUrl))
                userDao.saveUserProfile(latest.copy(avatarUrl = serverUrl))
                return
            }
            val remoteUrl = apiClient.cloudAvatar(user.id) ?: AvatarUrls.resolve(user.avatarUrl)
            val latest = userDao.getUserProfile() ?: return
            // Nothing is written when the cloud already matches the stored avatar.
            if (latest.id != user.id || latest.avatarUrl != user.avatarUrl || remoteUrl == user.avatarUrl) return
            userDao.saveUserProfile(latest.copy(avatarUrl = remoteUrl))
        } catch (error: Exception) {
            Log.w("MessengerRepo", "Не удалось синхронизировать аватар", error)
        }
    }

    suspend fun markChatAsRead(chatId: String) {
        // Without a stored profile, a fixed account id is used for the badge reset and the
        // receipts.
        val profile = userDao.getUserProfile()?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        // Бейдж у своей учётки и сообщения как прочитанные в БД очищаются всегда.
        chatDao.resetUnreadCountForAccount(chatId, profile)
        messageDao.markIncomingMessagesAsRead(chatId)
        // The chat is joined even when read receipts are turned off.
        socketService.joinChat(chatId)
        // «Отправлять ли отметку о прочтении» — настройка. Выключено → на сервер не
        // шлём ничего. Локальная уборка бейджа выше остаётся.
        if (!AppearancePreferences.bool("read_receipts")) return
        // Receipts are sent in the background, so the caller does not wait for the network.
        scope.launch {
            sendReadReceipts(chatId, profile)
        }
    }

}
