package ru.privitec.messenger.data.repository

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.data.security.AuthSessionStore

class MessengerRepository(
    private val userDao: UserDao,
    private val socketService: PrivitecSocketService,
    private val apiClient: PrivitecApiClient,
    private val context: Context? = null
) {

    // ── АВТОРИЗАЦИЯ ─────────────────────────────────────────────────────────────

    suspend fun register(username: String, name: String, phone: String, pass: String): AuthResult {
        val result = apiClient.register(username, name, phone, pass)
        if (result.success && result.userId != null) {
            val newProfile = UserEntity(
                id = result.userId,
                name = result.name ?: name,
                phone = result.phone ?: phone,
                username = result.username?.takeIf { it.startsWith("@") } ?: "@$username",
                bio = "Новый пользователь PRIVITEC ⚡",
                status = "Доступен",
                isActiveAccount = true,
                privitecLogin = username,
                privitecPass = pass
            )
            userDao.deactivateAllAccounts()
            userDao.saveUserProfile(newProfile)
            backupAccounts()
            getOrCreateSavedMessagesChat(result.userId)
            socketService.disconnect()
            socketService.connect(result.userId)
        } else if (result.errorMessage?.contains("Unable to resolve host", ignoreCase = true) == true ||
                   result.errorMessage?.contains("Failed to connect", ignoreCase = true) == true ||
                   result.errorMessage?.contains("timeout", ignoreCase = true) == true) {
            // Оффлайн заглушка
            val localId = "user_${System.currentTimeMillis()}"
            val newProfile = UserEntity(id = localId, name = name.ifBlank { username }, phone = phone,
                username = if (username.startsWith("@")) username else "@$username",
                bio = "Новый пользователь PRIVITEC ⚡", status = "Доступен", isActiveAccount = true,
                privitecLogin = username, privitecPass = pass)
            userDao.deactivateAllAccounts()
            userDao.saveUserProfile(newProfile)
            backupAccounts()
            getOrCreateSavedMessagesChat(localId)
            socketService.disconnect()
            socketService.connect(localId)
            return AuthResult(true, userId = localId, username = username, name = name)
        }
        return result
    }

    /**
     * Выход из аккаунта: завершает сессию на сервере, удаляет сохранённую
     * сессию и деактивирует аккаунты в локальной БД.
     */
    suspend fun logout() {
        val current = userDao.getUserProfile()
        val uid = current?.id
        val ctx = context
        if (ctx != null && uid != null) {
            val store = AuthSessionStore(ctx)
            if (store.read(uid) != null) {
                SecureAuthClient(ctx).call("logout", JSONObject(), uid)
                store.remove(uid)
            }
        }
        socketService.disconnect()
        userDao.deactivateAllAccounts()
        backupAccounts()
    }

    // ── ВСПОМОГАТЕЛЬНЫЕ ФУНКЦИИ ──────────────────────────────────────────────────

    // Шаблонный ответ собеседника по ключевым словам сообщения
    private fun generateContextualReply(userMessage: String, interlocutorName: String): String {
        val lower = userMessage.lowercase(Locale.getDefault())
        return when {
            lower.contains("привет") || lower.contains("ку") || lower.contains("здравствуй") ->
                "Привет! Рад тебя слышать! Огонёк серии активен \uD83D\uDD25"
            lower.contains("как дела") || lower.contains("как ты") ->
                "Всё замечательно! Тестирую новое обновление PRIVITEC v2.6. Работает плавно как в TikTok!"
            lower.contains("где") || lower.contains("куда") ->
                "Я в сети в PRIVITEC! Доступен в любое время."
            lower.contains("фото") || lower.contains("видео") || lower.contains("стикер") || lower.contains("файл") ->
                "Отличное вложение! Видео и стикеры отображаются идеально \uD83D\uDC4D"
            lower.contains("дизайн") || lower.contains("тема") ->
                "Черный OLED без лишних свечений выглядит строго, стильно и экономит заряд батареи!"
            lower.contains("сервер") || lower.contains("сокет") ->
                "Сервер онлайн: https://chat.example, сокеты подключены!"
            else -> "Сообщение доставлено на сервер chat.example \uD83D\uDC4D"
        }
    }

    private fun getCurrentTimeFormatted(): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(Date())
    }

    private suspend fun seedInitialDataIfNeeded() {
        // Вызываем создание "Избранного" для всех аккаунтов, кроме устаревших
        userDao.getAllAccounts().forEach { account ->
            if (!isLegacyUser(account)) {
                getOrCreateSavedMessagesChat(account.id)
            }
        }
    }

}
