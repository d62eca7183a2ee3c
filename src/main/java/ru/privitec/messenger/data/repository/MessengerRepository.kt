/*
 * Holds the messenger's data layer for the active account, joining the Room DAOs for users, chats
 * and messages with a REST client and a socket service. The active user row scopes everything
 * else: most methods read it first and fall back to DEFAULT_USER_ID when none is stored. Outgoing
 * actions write Room first, then notify the server in the background, with REST as a backup when
 * the socket does not confirm delivery. Incoming history is fetched per chat and merged into Room
 * under a mutex that removes duplicates. Login, registration, switching and secure auth share one
 * order: deactivate all accounts, save or activate one, back up, ensure its saved chat, then
 * reconnect the socket.
 */
package ru.privitec.messenger.data.repository

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.firebase.messaging.FirebaseMessaging
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import okhttp3.Call
import org.json.JSONObject
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.files.PrivitecFileStorage
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecAccountVault
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.media.StoryMedia
import ru.privitec.messenger.data.network.AuthResult
import ru.privitec.messenger.data.network.AvatarUrls
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.data.security.AuthSessionStore
import ru.privitec.messenger.data.service.PrivitecPushService
import ru.privitec.messenger.ui.theme.AppearancePreferences

/**
 * context may be null; then account backup, system notifications, image compression and
 * history-reset marks are skipped, story publishing returns false, the group token is null, a
 * local avatar upload throws, and acceptSecureAuth fails on requireNotNull.
 */
class MessengerRepository(private val database: PrivitecDatabase, internal val context: Context? = null) {
    /**
     * The DAOs are taken once from the database and shared by every method and background launch
     * in this class.
     */
    internal val chatDao: ChatDao = database.chatDao()
    internal val messageDao: MessageDao = database.messageDao()
    internal val userDao: UserDao = database.userDao()

    /**
     * With a SupervisorJob, a failing child launched here does not cancel the scope or its other
     * children; all background work runs on the IO dispatcher, and nothing in this class cancels
     * the scope.
     */
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Активные задачи загрузки по id сообщения
    internal val mediaUploadJobs = ConcurrentHashMap<Long, Job>()
    /** In-flight HTTP media upload calls, keyed by message id. */
    internal val mediaUploadCalls = ConcurrentHashMap<Long, Call>()

    /**
     * Each repository builds its own socket service; the listeners and the heartbeat attached in
     * initSocketConnection belong to this instance.
     */
    val socketService = PrivitecSocketService()
    val apiClient = PrivitecApiClient(context)
    /**
     * Holds the single heartbeat loop; initSocketConnection cancels the previous loop before it
     * starts a new one, so repeated connects do not pile up ping loops.
     */
    private var heartbeatJob: Job? = null
    // Присутствие собеседников по событиям userStatus сокета
    var onlineUserIds: Set<String> = emptySet()
    /**
     * Maps a user id to the raw lastSeen text from the socket; this class only adds or overwrites
     * entries, when a user goes offline with a non-blank value.
     */
    var lastSeenMap: Map<String, String> = emptyMap()
    // Пауза между heartbeat-пингами: на экране чаще, в фоне реже
    private var heartbeatIntervalMs = 25_000
    
    val isSocketConnected: StateFlow<Boolean> = socketService.isConnected
    /**
     * Legacy rows stay in the table after init deactivates them, so they are filtered out of every
     * emission here instead of being deleted.
     */
    val allAccounts: Flow<List<UserEntity>> = userDao.getAllAccountsFlow().map { accounts ->
        accounts.filterNot { isLegacyUser(it) }
    }

    /**
     * There is no replay: banners emitted while nobody collects are lost. Slow collectors get up
     * to 8 buffered items; after that tryEmit returns false and the banner is dropped instead of
     * suspending the caller.
     */
    private val inAppNotifications = MutableSharedFlow<InAppNotification>(extraBufferCapacity = 8)
    /**
     * Maps each dedupe key to the time it was first seen; dispatchIncomingNotification prunes
     * entries older than two minutes on every accepted call.
     */
    private val notifiedMessages = ConcurrentHashMap<String, Long>()

    /**
     * Routes one incoming message to a single place: an in-app banner while the app is in the
     * foreground, otherwise a system notification. Duplicates are dropped before any preference is
     * read.
     */
    fun dispatchIncomingNotification(
        chatId: String,
        title: String,
        text: String,
        messageId: String = "",
        avatar: String? = null,
    ) {
        val now = System.currentTimeMillis()
        // Without a message id, identical notifications within the same 5-second window are treated as duplicates
        val dedupeKey = messageId.takeIf { it.isNotBlank() } ?: "$chatId:$title:$text:${now / 5_000}"
        // putIfAbsent is atomic, so when two threads report the same key at once only one goes on.
        // Without an id the key uses now / 5000: calls at 12_345 ms and 14_999 ms share bucket 2
        // and the second is dropped, while one at 15_000 ms falls into bucket 3 and is shown.
        if (notifiedMessages.putIfAbsent(dedupeKey, now) != null) return
        // Forget dedupe keys older than two minutes
        notifiedMessages.entries.removeAll { now - it.value > 120_000 }

        // STARTED or later means some activity of the process is visible; in that case no system
        // notification is posted.
        val isForeground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        val settings = AppearancePreferences
        // When the notification_preview setting is off, both the banner and the system
        // notification show a generic text instead of the message.
        val previewText = if (settings.bool("notification_preview")) text else "Новое сообщение"
        // The return runs even when in_app_banners is off, so a foreground message with banners
        // disabled produces nothing at all.
        if (isForeground) {
            if (settings.bool("in_app_banners")) {
                inAppNotifications.tryEmit(InAppNotification(chatId = chatId, title = title, text = previewText))
            }
            return
        }

        // A missing context skips the system notification silently; the dedupe key has already
        // been stored, so a retry with the same key within two minutes is ignored as well.
        if (settings.bool("system_notifications")) {
            context?.let {
                PrivitecPushService.showIncomingMessageNotification(
                    context = it,
                    chatId = chatId,
                    senderName = title,
                    text = previewText,
                    avatarUrl = avatar,
                )
            }
        }
    }

    /**
     * Returns the mutable flow itself; collectors see only banners emitted while they are
     * collecting.
     */
    fun getInAppNotifications() = inAppNotifications

    companion object {
        /**
         * Used as a literal throughout the class: the account id when no profile is stored, and in
         * sendMessage also the id of a shared chat.
         */
        const val DEFAULT_USER_ID = "93a6981e-6b95-43d6-8004-30691ffa2f37"
        const val DEMO_USER_2_ID = "user_account_second_id"
        private const val TAG = "MessengerRepo"

        /**
         * True for the two fixed ids, the id "me" and any id starting with "demo_": "demo_42" is
         * legacy, "account_1700" is not.
         */
        fun isLegacyAccount(id: String): Boolean {
            return id == "93a6981e-6b95-43d6-8004-30691ffa2f37" ||
                   id == "user_account_second_id" ||
                   id == "me" ||
                   id.startsWith("demo_")
        }

        /**
         * Extends isLegacyAccount with a case-insensitive match on two fixed usernames (with "@")
         * and one fixed login, so a row with a new id but an old username still counts as legacy.
         */
        fun isLegacyUser(user: UserEntity): Boolean {
            return isLegacyAccount(user.id) ||
                   user.username.equals("@sample_owner", ignoreCase = true) ||
                   user.username.equals("@sample_second", ignoreCase = true) ||
                   user.login.equals("sample_owner", ignoreCase = true)
        }
    }

    /**
     * The cleanup runs in the background, so the constructor returns before legacy rows are
     * deactivated; allAccounts hides them in the meantime.
     */
    init {
        scope.launch {
            deactivateOldLegacyAccounts()
        }
    }

    // Deactivates legacy accounts and makes sure one real account stays active
    private suspend fun deactivateOldLegacyAccounts() {
        try {
            val users = userDao.getAllAccounts()
            val legacyUsers = users.filter { isLegacyUser(it) }
            for (user in legacyUsers) {
                // Only legacy rows that are active are rewritten, and only their isActive flag
                // changes; the rows themselves stay.
                if (user.isActive) {
                    userDao.saveUserProfile(user.copy(isActive = false))
                }
            }
            val nonLegacyUsers = users.filter { !isLegacyUser(it) }
            // If no real account is active after the cleanup, the first one in DAO order is
            // activated. For rows [legacy active, A, B], the legacy row is turned off and A is
            // turned on.
            if (nonLegacyUsers.isNotEmpty() && nonLegacyUsers.none { it.isActive }) {
                userDao.saveUserProfile(nonLegacyUsers.first().copy(isActive = true))
            }
            // Any DAO failure is caught below and only logged; the backup runs only when every
            // step above succeeded.
            backupAccounts()
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка проверки устаревших аккаунтов: ${e.message}")
        }
    }

    /**
     * Fire-and-forget: the account list is read inside the launched coroutine, so the backup
     * reflects the table when it runs, not when this method was called. Without a context nothing
     * is backed up.
     */
    private fun backupAccounts() {
        context?.let {
            scope.launch {
                PrivitecAccountVault.backupAccounts(it, userDao.getAllAccounts())

            }
        }
    }

    /**
     * Connects the active account in a fixed order: FCM token, background user registration,
     * socket listeners, a restarted heartbeat, connect, then a blocking sync of the chat list and
     * the histories of the first 10 chats.
     */
    private suspend fun initSocketConnection() {
        val user = userDao.getUserProfile()
        // With no profile, or a legacy one, nothing is connected and no listeners are installed; a
        // later login or switch calls this again.
        if (user == null || isLegacyUser(user)) {
            Log.d("MessengerRepo", "Нет активного пользовательского аккаунта, сокет ожидает авторизацию")
            return
        }
        val userId = user.id

        refreshFirebaseToken(userId)

        // Регистрируем пользователя на сервере
        scope.launch {
            // The profile is read again inside the coroutine because it may have changed since the
            // check above; registration still uses the captured userId.
            val freshUser = userDao.getUserProfile() ?: user
            if (!isLegacyUser(freshUser)) {
                apiClient.initUser(userId, freshUser.name, freshUser.username, freshUser.bio)
                syncProfileAvatarOnConnect(freshUser)
            }
        }

        // Настраиваем слушателей событий сокета
        socketService.setOnNewMessageListener { json -> scope.launch { handleIncomingSocketMessage(json) } }

        // Слушатель удаления сообщений — убираем из Room
        socketService.setOnMessageDeletedListener { event ->
            scope.launch {
                // Every socket callback only launches a coroutine, so the socket's callback thread
                // returns right away and Room work runs on the IO scope.
                handleChatEvent(event)
            }
        }

        // Слушатель прочитанных сообщений — помечаем как прочитанные в Room
        socketService.setOnMessagesReadListener { cid, readerUid ->
            scope.launch {
                // The socket reports the chat and the reader's id; markReadByPeer receives them in
                // the order reader, chat.
                markReadByPeer(readerUid, cid)
            }
        }

        // Слушатель онлайн-статуса
        socketService.setOnUserStatusListener { uid, isOnline, lastSeen ->
            scope.launch {
                // The set and the map are replaced with new immutable copies rather than changed
                // in place; going online never clears an older lastSeen entry.
                onlineUserIds = if (isOnline) onlineUserIds + uid else onlineUserIds - uid
                if (!isOnline && lastSeen.isNotBlank()) {
                    lastSeenMap = lastSeenMap + (uid to lastSeen)
                }
            }
        }

        // Перезапускаем Heartbeat-цикл
        heartbeatJob?.cancel()
        // The interval is read before each wait, so setForegroundPresence takes effect after the
        // current delay ends. The loop only stops when it is cancelled by the next call here or by
        // the scope.
        heartbeatJob = scope.launch {
            while (true) {
                delay(heartbeatIntervalMs.toLong())
                socketService.pingServer()
            }
        }

        // The listeners and the heartbeat are in place before connect is called.
        socketService.connect(userId)

        // Синхронизируем чаты с сервером
        try {
            // An empty chat list skips the merge. The histories of the first 10 chats are synced
            // one after another in this coroutine, so callers such as switchAccount wait for them;
            // any failure is logged and the socket stays connected.
            val serverChats = apiClient.fetchChats(userId)
            if (serverChats.isNotEmpty()) {
                syncServerChatsSafely(serverChats, userId)
                // Подгружаем сообщения первых 10 чатов
                serverChats.take(10).forEach { chat ->
                    syncMessagesForChat(chat.id, userId)
                }
            }
        } catch (networkEx: Exception) {
            Log.w("MessengerRepo", "Синхронизация чатов с сервера 1: ${networkEx.message}")
        }
    }

    /**
     * Получает FCM-токен у Firebase и регистрирует его на сервере.
     *
     * Если Firebase ещё не инициализирован, метод спокойно пишет в лог и продолжает работу приложения.
     */
    private fun refreshFirebaseToken(userId: String) {
        // Legacy ids never get an FCM token saved for them.
        if (isLegacyAccount(userId)) return
        try {
            // getInstance throws when Firebase is not initialized, which the catch below logs. The
            // token arrives later in a callback, and saving it is launched on the scope.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener { token ->
                    scope.launch {
                        apiClient.saveFcmToken(userId, token)
                    }
                }
                .addOnFailureListener { error ->
                    Log.w("MessengerRepo", "FCM-токен недоступен: ${error.message}")
                }
        } catch (error: Exception) {
            Log.w("MessengerRepo", "Firebase Messaging не настроен: ${error.message}")
        }
    }

    /**
     * Register a renewed FCM token only for the account currently active in Room.
     */
    suspend fun registerRefreshedFcmToken(token: String) {
        // Blank tokens are ignored, and so is a missing or legacy active profile; the token is
        // saved under whichever account is active when this runs.
        if (token.isBlank()) return
        val activeUser = userDao.getUserProfile() ?: return
        if (isLegacyUser(activeUser)) return
        apiClient.saveFcmToken(activeUser.id, token)
    }

    /**
     * Переподключает сокет для активного аккаунта
     */
    fun reconnectSocketIfNeeded() {
        // Unlike initSocketConnection, this installs no listeners, starts no heartbeat and fetches
        // no message histories; it re-registers the user, connects, and merges the chat list.
        scope.launch {
            val user = userDao.getUserProfile() ?: return@launch
            if (isLegacyUser(user)) return@launch
            apiClient.initUser(user.id, user.name, user.username, user.bio)
            socketService.connect(user.id)
            syncServerChatsSafely(apiClient.fetchChats(user.id), user.id)
        }
    }

    // ── Для ViewModel ───────────────────────────────────────────────────────────

    /** Подключает сокет активного аккаунта вместе со слушателями и heartbeat. */
    suspend fun connectSocket(userId: String) {
        // Does nothing unless userId is the active profile's id, so a stale id from the UI cannot
        // connect an inactive account.
        if (userDao.getUserProfile()?.id == userId) initSocketConnection()
    }

    fun setForegroundPresence(foreground: Boolean) {
        // Only the pause of the heartbeat loop changes: 25 s in the foreground, 60 s in the
        // background.
        heartbeatIntervalMs = if (foreground) 25_000 else 60_000
    }

    fun sendOnlinePing() = socketService.pingServer()

    // Список чатов переключается вместе с активным профилем
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getChats(): Flow<List<ChatEntity>> =
        userDao.getUserProfileFlow().transformLatest { user -> emitChatsForActiveUser(this, user) }

    /**
     * Возвращает уже сохранённый чат либо сохраняет переданный, привязав его к активному аккаунту.
     */
    suspend fun ensureChatExists(chat: ChatEntity): ChatEntity {
        // Looks first for the row under the active account, then for the id under any account. An
        // existing row is returned as stored, even if it belongs to another account; with no
        // profile the new row is stored under an empty account id.
        val user = userDao.getUserProfile()
        val myId = user?.id ?: ""
        val targetChat = chat.copy(accountUserId = myId)
        val existing = chatDao.getChatByIdAndAccount(chat.id, myId)
            ?: chatDao.getChatById(chat.id)
        if (existing != null) return existing
        chatDao.insertChat(targetChat)
        return targetChat
    }

    fun observeChat(chatId: String, uid: String): Flow<ChatEntity?> =
        chatDao.observeChat(chatId, uid)

    // Имя и фото, сохранённые в профиле группы, — в строку чата активного аккаунта
    suspend fun updateChatInfo(chat: ChatEntity) {
        // Only name and avatar are copied from the argument; nothing happens with no active
        // profile or with no row for this chat under that account.
        val myId = userDao.getUserProfile()?.id ?: return
        chatDao.getChatByIdAndAccount(chat.id, myId)?.let { chatDao.insertChat(it.copy(name = chat.name, avatarUrl = chat.avatarUrl)) }
    }

    /**
     * Falls back to a row under any account when the active account has none for this chat id.
     */
    suspend fun getChat(chatId: String): ChatEntity? {
        val user = userDao.getUserProfile()
        // Без активного профиля ищем чат под фиксированным идентификатором аккаунта
        val id = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        return chatDao.getChatByIdAndAccount(chatId, id)
            ?: chatDao.getChatById(chatId)
    }

    // Сообщения чата переключаются вместе с активным профилем
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getMessages(chatId: String): Flow<List<MessageEntity>> =
        userDao.getUserProfileFlow().transformLatest { user -> emitMessagesForChat(this, user, chatId) }

    fun getUserProfile(): Flow<UserEntity?> = userDao.getUserProfileFlow()

    /**
     * Returns the URL to store. A non-local avatar is only resolved; a local one is uploaded, and
     * a "file:" URI is first turned into its path. The upload name carries the current millis and
     * progress is ignored. Without a context the method throws.
     */
    private suspend fun uploadProfileAvatar(user: UserEntity): String? {
        if (!AvatarUrls.isLocal(user.avatarUrl)) return AvatarUrls.resolve(user.avatarUrl)
        val appContext = context ?: throw IllegalStateException("Не удалось открыть фотографию")
        val source = user.avatarUrl!!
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
        // The local row gets the uploaded or resolved URL, not the original local path.
        val updated = user.copy(avatarUrl = avatarUrl)
        // Аватар отправляется, только если он задан.
        val patch = JSONObject()
            .put("name", user.name)
            .put("username", normalizedUsername)
            .put("bio", user.bio)
        // Null means no avatar, so the key is left out and the server keeps its current value.
        avatarUrl?.let { patch.put("avatarUrl", it) }
        // The cloud update comes before the Room write: Room is changed only after the server call
        // returns, and an upload failure above stops both.
        apiClient.updateCloudProfile(user.id, patch)
        userDao.saveUserProfile(updated)
        // The socket service is told the new avatar after the profile row is saved.
        socketService.setCurrentUserAvatar(avatarUrl)
        backupAccounts()
    }

    /**
     * Сверяет аватар профиля с облаком: локальный файл загружается на сервер, иначе берётся
     * облачный URL. Профиль обновляется, только если он не изменился за время запроса.
     */
    internal suspend fun syncProfileAvatar(user: UserEntity) {
        // Errors from the upload and both server calls are caught and logged, so a failed sync
        // leaves the profile as it was.
        try {
            if (AvatarUrls.isLocal(user.avatarUrl)) {
                val serverUrl = uploadProfileAvatar(user)
                val latest = userDao.getUserProfile() ?: return
                // Works like a compare-and-set: if the account was switched or its avatar changed
                // while uploading, the result is discarded instead of overwriting the newer value.
                if (latest.id != user.id || latest.avatarUrl != user.avatarUrl) return
                apiClient.updateCloudProfile(user.id, JSONObject().put("avatarUrl", serverUrl))
                userDao.saveUserProfile(latest.copy(avatarUrl = serverUrl))
                return
            }
            // A null cloud avatar falls back to the resolved stored value; if that equals the
            // stored value, the check below writes nothing.
            val remoteUrl = apiClient.cloudAvatar(user.id) ?: AvatarUrls.resolve(user.avatarUrl)
            val latest = userDao.getUserProfile() ?: return
            if (latest.id != user.id || latest.avatarUrl != user.avatarUrl || remoteUrl == user.avatarUrl) return
            userDao.saveUserProfile(latest.copy(avatarUrl = remoteUrl))
        } catch (error: Exception) {
            Log.w("MessengerRepo", "Не удалось синхронизировать аватар", error)
        }
    }

    /**
     * Clears the active account's badge and marks incoming messages read in Room, joins the chat
     * room, and only then, if read receipts are enabled, tells the server in the background.
     */
    suspend fun markChatAsRead(chatId: String) {
        val myId = userDao.getUserProfile()?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        // Бейдж у своей учётки и сообщения как прочитанные в БД очищаются всегда.
        chatDao.resetUnreadCountForAccount(chatId, myId)
        messageDao.markIncomingMessagesAsRead(chatId)
        // The chat room is joined on every read, whether or not the setting below lets anything
        // reach the server.
        socketService.joinChat(chatId)
        // «Отправлять ли отметку о прочтении» — настройка. Выключено → на сервер не
        // шлём ничего. Локальная уборка бейджа выше остаётся.
        if (!AppearancePreferences.bool("read_receipts")) return
        scope.launch {
            apiClient.markMessagesAsRead(chatId, myId)
        }
    }

    /**
     * 📤 ОТПРАВКА СООБЩЕНИЯ (Ядро Repository)
     */
        suspend fun sendMessage(chatId: String, text: String, senderName: String, replyToId: Long? = null, replyToText: String? = null, replyToSender: String? = null) {
            // ID по умолчанию: используется, если профиль не найден, и как ID общего чата
            val defaultId = "93a6981e-6b95-43d6-8004-30691ffa2f37"
            // Only HH:mm is stored as the display time; createdAtMs below holds the full moment
            // for ordering and the dedupe by time.
            val currentTime = getCurrentTimeFormatted()

            // Находим ID текущего активного пользователя для локальной вставки
            val currentUser = userDao.getUserProfile()
            val myId = currentUser?.id ?: defaultId
            val senderId = myId

            // Генерируем хеш сообщения
            val messageHash = PrivitecCrypto.generateMessageHash(chatId, text, currentTime)

            // The client hash is derived from chat, text and display time; once the socket
            // acknowledges the message, it is replaced with the server id.
            val myMsg = MessageEntity(
                chatId = chatId, senderId = senderId, text = text, senderName = senderName, accountUserId = myId, isFromMe = true,
                status = "SENT", timestamp = currentTime, createdAtMs = System.currentTimeMillis(),
                replyToId = replyToId, replyToText = replyToText, replyToSender = replyToSender,
                sha256Hash = messageHash
            )
            // The insert has to finish before any launch, because the status and hash updates and
            // the REST fallback need the row ID it returns.
            val myMsgId = messageDao.insertMessage(myMsg)

            // The archive copy runs in the background and does not delay the local send.
            scope.launch {
                archiveOutgoingMessage(this@MessengerRepository, chatId, myId, text, replyToId)
            }

            val existingChat = chatDao.getChatByIdAndAccount(chatId, myId) ?: chatDao.getChatById(chatId)
            // A chat with no row yet is named by its prefix: "saved..." ids get the saved-messages
            // name, all others a generic peer name.
            val defaultChatName = if (chatId.startsWith("saved")) "Избранное" else "Собеседник"
            val targetChatName = existingChat?.name ?: defaultChatName
            val targetUsername = existingChat?.username ?: ""

            // unreadDelta 0: sending your own message never raises the badge, while the preview,
            // time and ordering key are updated.
            chatDao.touchChatWithMessage(
                chatId = chatId,
                accountUserId = myId,
                name = targetChatName,
                username = targetUsername,
                avatarUrl = existingChat?.avatarUrl,
                lastMessage = text,
                time = currentTime,
                unreadDelta = 0, // Мы сами отправили
                updatedAt = myMsg.createdAtMs
            )

            // Отправляем на сервер если это не Saved Messages
            val isSavedChat = chatId.startsWith("saved") || chatId == "saved"
            // Only chats outside saved messages get the background status update and the copy for
            // the recipient account.
            if (!isSavedChat) {
                scope.launch {
                    markMessageSent(this@MessengerRepository, myMsgId)
                }

                scope.launch {
                    copyMessageToRecipientAccount(this@MessengerRepository, myId, currentUser, text, currentTime, myMsg.createdAtMs, myMsg, chatId)
                }
            } else {
                // В "Избранном" сразу ставим READ.
                // Но все равно сохраняем локально в БД (уже сделали insertMessage).
                messageDao.updateMessageStatus(myMsgId, "READ")
            }

            // Read again after touchChatWithMessage so the streak is computed from the row that
            // now exists even for a first message.
            val currentChat = chatDao.getChatByIdAndAccount(chatId, myId) ?: chatDao.getChatById(chatId)


            if (currentChat != null && !isSavedChat) {
                // Counts this message as sent by me. For example, with theirMessagesToday 1 today
                // and lastStreakDate yesterday at 3 days, the result is 4 days, active.
                val updatedStreak = calculateUpdatedStreak(currentChat, true)
                // Written twice: once by chat id alone, and once by chat id and account, as the
                // parameter lists show.
                chatDao.updateStreak(
                    chatId = chatId,
                    days = updatedStreak.days,
                    active = updatedStreak.active,
                    myCount = updatedStreak.myCount,
                    theirCount = updatedStreak.theirCount,
                    lastDate = updatedStreak.lastDate
                )
                chatDao.updateStreakForAccount(
                    chatId = chatId,
                    accountUserId = myId,
                    days = updatedStreak.days,
                    active = updatedStreak.active,
                    myCount = updatedStreak.myCount,
                    theirCount = updatedStreak.theirCount,
                    lastDate = updatedStreak.lastDate
                )
            }

            // --- Отправка на socket сервер ---
            // Ответ уходит с серверным id исходного сообщения
            val replyServerId = replyToId?.let { serverIdOf(it) }
            // The socket ack decides what follows: delivered with a server id stores that id for
            // the local row; not delivered falls back to REST with the local row id. Saved chats
            // are sent over the socket too but never retried over REST.
            socketService.sendMessage(chatId, text, senderId, replyToId = replyServerId) { isDelivered, serverMsgId ->
                if (isDelivered && !serverMsgId.isNullOrBlank()) {
                    scope.launch {
                        saveServerMessageHash(myMsgId, serverMsgId)
                    }
                }
                Log.d(TAG, "Статус отправки на сервер chat.example: $isDelivered, id: $serverMsgId")

                if (!isDelivered && !isSavedChat) {
                    // Если отправка не удалась
                    scope.launch {
                        sendRestMessage(chatId, myId, text, replyToId, myMsgId)
                    }
                }
            }
            // -----------------------------------------------

            // Только для общего чата с ID по умолчанию
            if (chatId == defaultId && myId != defaultId) {
                // Runs only in the chat whose id is DEFAULT_USER_ID, and only when the sender is a
                // different account.
                scope.launch {
                    sendAutoReply(text, myId)

                }
            }

            // --- РЕАЛЬНЫЙ ЧАТ ---
            if (chatId.startsWith("chat_")) {
                // Ids with the "chat_" prefix also get a locally produced reply in the background.
                scope.launch {
                    sendLocalChatReply(this@MessengerRepository, chatId, myId, text)
                }
            }
        }
    // Accepts a streak in a chat and posts the streak-started message.
    suspend fun acceptStreak(chatId: String) {
        // Fallback account id when no profile is stored
        val me            = userDao.getUserProfile()?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        // The lookup without account runs only when the account-specific row is missing.
        val specific      = chatDao.getChatByIdAndAccount(chatId, me)
        val fallback      = if (specific == null) chatDao.getChatById(chatId) else null
        val info          = specific ?: fallback
        val currentDays   = info?.streakDays ?: 0
        // An existing streak keeps its length; one that had not started begins at 1.
        val targetDays    = if (currentDays > 0) currentDays else 1
        // Both counters are raised to at least 1 so both sides count as having written today;
        // stored values above 1 are kept.
        val safeMyMessages    = maxOf(info?.myMessagesToday    ?: 0, 1)
        val safeTheirMessages = maxOf(info?.theirMessagesToday ?: 0, 1)
        // Same yyyy-MM-dd format as calculateUpdatedStreak, so a later message today is seen as
        // the same day.
        val targetDate    = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        chatDao.updateStreak(chatId, targetDays, true, safeMyMessages, safeTheirMessages, targetDate)
        chatDao.updateStreakForAccount(
            chatId, me, targetDays, true, safeMyMessages, safeTheirMessages, targetDate
        )
        val nowMs = System.currentTimeMillis()
        // The notice is stored as already read and sent by me; it is only inserted locally and
        // never sent to the server.
        val acceptMsg = MessageEntity(
            chatId    = chatId, senderId = me,
            text      = "🔥 Серия общения зажжена! Уровень 1: Малыш Буся. " +
                        "Пишите каждый день, чтобы не потерять огонёк!",
            senderName = "PRIVITEC 🔥", isFromMe = true,
            timestamp = getCurrentTimeFormatted(), status = "READ",
            mediaType = "TEXT", createdAtMs = nowMs
        )
        messageDao.insertMessage(acceptMsg)
        // The chat preview shows the short streak text rather than the full notice.
        chatDao.touchChatWithMessage(
            chatId, me, info?.name ?: "Собеседник", info?.username ?: "",
            info?.avatarUrl, "🔥 Серия общения зажжена!", getCurrentTimeFormatted(), 0, nowMs
        )
    }

    // Sends a streak invite to the chat and marks the streak as active on this side.
    suspend fun sendStreakInvite(chatId: String) {
        val user     = userDao.getUserProfile()
        val me       = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val myName   = user?.name ?: "Я"
        val now      = getCurrentTimeFormatted()
        val inviteText = "🔥 Приглашение в серию общения! " +
                         "Давайте писать каждый день, чтобы зажечь и сохранить наш огонёк!"

        val nowMs    = System.currentTimeMillis()
        // The STREAK_INVITE media type is what sync previews show as a streak message.
        val inviteMsg = MessageEntity(
            chatId    = chatId, senderId = me,
            text      = inviteText, senderName = myName,
            isFromMe  = true, timestamp = now, status = "SENT",
            mediaType = "STREAK_INVITE", createdAtMs = nowMs
        )
        messageDao.insertMessage(inviteMsg)
        val chatInfo = chatDao.getChatByIdAndAccount(chatId, me) ?: chatDao.getChatById(chatId)
        chatDao.touchChatWithMessage(
            chatId, me, chatInfo?.name ?: "Собеседник", chatInfo?.username ?: "",
            chatInfo?.avatarUrl, "🔥 Приглашение в серию общения", now, 0, nowMs
        )
        val currentDays   = chatInfo?.streakDays ?: 0
        val targetDays    = if (currentDays > 0) currentDays else 1
        val safeMyMessages = maxOf(chatInfo?.myMessagesToday ?: 0, 1)
        // Unlike acceptStreak, the peer's count is not raised to 1 here, so the streak only shows
        // both sides once they write or accept.
        val theirMsg       = chatInfo?.theirMessagesToday ?: 0
        val targetDate     = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        chatDao.updateStreak(chatId, targetDays, true, safeMyMessages, theirMsg, targetDate)
        chatDao.updateStreakForAccount(
            chatId, me, targetDays, true, safeMyMessages, theirMsg, targetDate
        )
        // Sent over the socket without an ack callback, so its status stays SENT.
        socketService.sendMessage(chatId, inviteText, me)
        // For "chat_" chats and the shared default chat, a second background write sets the peer's
        // count to 1. For example, with theirMessagesToday 0 the first write stores 0, then this
        // one stores 1.
        if (chatId.startsWith("chat_") || chatId == "93a6981e-6b95-43d6-8004-30691ffa2f37") {
            // Local chats have no remote peer, so the invite is accepted on their side here
            scope.launch {
                chatDao.updateStreak(chatId, targetDays, true, safeMyMessages, 1, targetDate)
                chatDao.updateStreakForAccount(
                    chatId, me, targetDays, true, safeMyMessages, 1, targetDate
                )
            }
        }
    }

    suspend fun sendMediaMessage(
        chatId: String,
        mediaUrl: String,
        mediaType: String,
        caption: String,
        fileName: String? = null,
        fileSize: String? = null
    ) {
        // Only images are compressed, and only when a context exists; the result is a cache path
        // or, if compression fails, the original string.
        val processedMediaUrl = if (mediaType == "IMAGE" && context != null) {
            // Сжимаем на лету
            compressImageFileIfNeeded(context, mediaUrl)
        } else mediaUrl

        val time = getCurrentTimeFormatted()
        val me = userDao.getUserProfile()
        val myId = me?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val name = me?.name ?: "Я"

        // Безопасный текст для колонки, не null
        val safeText = if (caption.isNotBlank()) caption else ""
        // Feeds only the chat preview; the message text column gets the caption or an empty
        // string.
        val previewText = if (caption.isNotBlank()) {
            caption
        } else {
            when (mediaType) {
                "IMAGE" -> "📷 Фотография"
                "VIDEO" -> "🎥 Видеозапись"
                "STICKER" -> "⭐ Стикер"
                "VOICE" -> "🎤 Голосовое сообщение"
                "ROUND_VIDEO" -> "⚪ Видеосообщение"
                "FILE" -> "📎 Файл: ${fileName ?: "Документ"}"
                else -> "Вложение"
            }
        }

        // A sticker in a file on this phone (one made from «Создать») is uploaded like media, so the
        // receiver gets its URL. Other types, and emoji:, lottie: or http stickers, start as SENT and
        // skip the upload branch.
        val isMedia = mediaType in listOf("IMAGE", "FILE", "VIDEO", "AUDIO", "VOICE", "ROUND_VIDEO") || mediaType == "STICKER" && File(mediaUrl).isFile
        // Media starts as UPLOADING, and its status is changed by the upload job, not here.
        val initialStatus = if (isMedia) "UPLOADING" else "SENT"

        val insertTime = System.currentTimeMillis()
        // Anything that is not an http or https URL counts as a local file and is also stored as
        // localFileUri, so the sender can show it before the upload finishes.
        val dbLocalPath = if (!processedMediaUrl.startsWith("http://") && !processedMediaUrl.startsWith("https://")) {
            processedMediaUrl
        } else {
            null
        }

        val entity = MessageEntity(
            chatId = chatId, senderId = myId, accountUserId = myId, text = safeText,
            senderName = name, isFromMe = true, timestamp = time, status = initialStatus,
            mediaUrl = processedMediaUrl, mediaType = mediaType,
            fileName = fileName, fileSize = fileSize, localFileUri = dbLocalPath, createdAtMs = insertTime
        )
        // The returned row id keys the upload job and lets cancelMediaUpload reach it.
        val msgId = messageDao.insertMessage(entity)

        // Ищем существующий чат для имени, username и аватара
        val existingChat = chatDao.getChatByIdAndAccount(chatId, myId) ?: chatDao.getChatById(chatId)
        val isSaved = chatId.startsWith("saved") || chatId == "saved"
        val currentChatName = existingChat?.name ?: if (chatId.startsWith("saved")) "Избранное" else "Собеседник"
        val currentChatUsername = existingChat?.username ?: ""

        // Uses the same insertTime as the message, so the chat list is ordered by the moment of
        // the send.
        chatDao.touchChatWithMessage(chatId, myId, currentChatName, currentChatUsername, existingChat?.avatarUrl, previewText, time, 0, insertTime)

        // Non-media messages in saved messages are marked read at once; media there stays
        // UPLOADING until its job runs.
        if (!isMedia && isSaved) messageDao.updateMessageStatus(msgId, "READ")

        // Пересчитываем и сохраняем стрик
        val currentChat = chatDao.getChatByIdAndAccount(chatId, myId)
            ?: chatDao.getChatById(chatId)
        // As in sendMessage, the streak is recomputed from the row after the touch and written by
        // chat id and by account.
        if (currentChat != null && !isSaved) {
            // Инкрементируем для единого ID
            val updatedStreak = calculateUpdatedStreak(currentChat, true)
            chatDao.updateStreak(
                chatId,
                updatedStreak.days,
                updatedStreak.active,
                updatedStreak.myCount,
                updatedStreak.theirCount,
                updatedStreak.lastDate
            )

            // Инкрементируем для аккаунта
            chatDao.updateStreakForAccount(
                chatId,
                myId,
                updatedStreak.days,
                updatedStreak.active,
                updatedStreak.myCount,
                updatedStreak.theirCount,
                updatedStreak.lastDate
            )
        }

        // Started lazily so the job is in mediaUploadJobs before any of its code runs;
        // cancelMediaUpload can therefore find it from the first moment.
        val uploadJob = scope.launch(start = CoroutineStart.LAZY) {
            sendMediaUploadJob(
                this@MessengerRepository, processedMediaUrl, isMedia, fileName, msgId, myId, isSaved,
                caption, me, previewText, time, insertTime, entity, mediaType, chatId
            )
        }

        mediaUploadJobs[msgId] = uploadJob
        uploadJob.start()
    }

    /**
     * Cancels the HTTP call first, then the coroutine; ids with nothing in flight are ignored.
     */
    fun cancelMediaUpload(messageId: Long) {
        mediaUploadCalls.remove(messageId)?.cancel()
        mediaUploadJobs.remove(messageId)?.cancel()
    }

    suspend fun persistDownloadManagerId(messageId: Long, downloadId: Long?) {
        messageDao.updateDownloadManagerId(messageId, downloadId)
    }

    /**
     * A finished download stores the local file and clears the download manager id.
     */
    suspend fun persistDownloadedFile(messageId: Long, localUri: String) {
        messageDao.updateLocalFileUri(messageId, localUri)
        messageDao.updateDownloadManagerId(messageId, null)
    }

    /**
     * Thin wrappers: the API client's results are returned as they come.
     */
    suspend fun getStories(userId: String): List<PrivitecApiClient.PrivitecStory>? = apiClient.getStories(userId)

    suspend fun markStoryViewed(storyId: String, userId: String): Boolean =
        apiClient.markStoryViewed(storyId, userId)

    suspend fun deleteStory(storyId: String, userId: String): Boolean =
        apiClient.deleteStory(storyId, userId)

    /**
     * Полный цикл публикации истории: готовим видео/фото-бэкграунд (и отдельный
     * фрагмент музыки, если она прикреплена), шлём файлы на сервер и создаём
     * запись Story. Для видео дополнительно загружается постер, если его удалось
     * получить. Возвращает true при успехе.
     */
    suspend fun publishStory(
        userId: String,
        source: String,
        mediaType: String,
        caption: String?,
        musicSource: String?,
        musicStartMs: Long,
        musicDurationMs: Long,
        audience: String?,
        audienceIds: List<String>?,
        onStage: (String, Int, Long, Long) -> Unit,
        onCall: ((Call) -> Unit)? = null
    ): Boolean {
        // Without a context, the method returns false before any stage is reported.
        val ctx = context ?: return false
        // Every file created for the upload is collected here and deleted in finally, on success
        // and on failure alike.
        val temporaryFiles = mutableListOf<File>()
        return try {
            // onStage gets a label, a percent and the current and total byte counts; stages
            // without a byte count report zeros.
            onStage("Подготовка", 0, 0, 0)
            val isVideo = mediaType == "VIDEO"
            // Video is exported to a temporary clip; a photo is compressed to quality 68 and at
            // most 1600 px on its long side, written to the cache dir and not added to the
            // temporary list.
            val backgroundPath =
                if (isVideo) {
                    StoryMedia
                        .exportClip(ctx, source, video = true) { onStage("Сжатие видео", it, 0, 0) }
                        .also(temporaryFiles::add)
                        .absolutePath
                } else {
                    compressImageFileIfNeeded(ctx, source, 68, 1600)
                }
            // A poster is only tried for video, and a null poster simply means no thumbnail.
            val poster = if (isVideo) StoryMedia.poster(ctx, backgroundPath)?.also(temporaryFiles::add) else null
            val thumbnailUrl =
                if (poster == null) {
                    null
                } else {
                    onStage("Обложка", 0, 0, 0)
                    // The poster upload reports no progress, but its Call is still passed to
                    // onCall so it can be cancelled.
                    apiClient.uploadFile(ctx, poster.absolutePath, poster.name, userId, { _, _, _ -> }, onCall ?: {})
                }
            val extension = if (isVideo) ".mp4" else ".jpg"
            val name = "story_${System.currentTimeMillis()}$extension"
            // The media is copied to downloads under a timestamped name, and it is that copy that
            // is uploaded.
            val storedPath = PrivitecFileStorage.copyToDownloads(ctx, backgroundPath, name)
            // Percent is current * 100 / total in Long arithmetic: 512_000 of 2_048_000 bytes
            // gives 25; an unknown total reports 0.
            val mediaUrl = apiClient.uploadFile(ctx, storedPath, name, userId, { current, total, _ ->
                onStage("Загрузка истории", if (total > 0) (current * 100 / total).toInt() else 0, current, total)
            }, onCall ?: {})
            // Music is limited to 10 s for video and 5 s for a photo, with a floor of 200 ms: a
            // 15_000 ms request on a photo becomes 5_000 ms, and 100 ms becomes 200 ms.
            val maxMusicMs = if (isVideo) 10_000L else 5_000L
            val effectiveMusicDurationMs = musicDurationMs.coerceIn(200L, maxMusicMs)
            val uploadedMusicUrl =
                musicSource?.let { selectedMusic ->
                    val musicClip =
                        StoryMedia.exportClip(ctx, selectedMusic, video = false, startMs = musicStartMs, durationMs = effectiveMusicDurationMs) {
                            onStage("Подготовка музыки", it, 0, 0)
                        }
                    temporaryFiles.add(musicClip)
                    apiClient.uploadFile(ctx, musicClip.absolutePath, musicClip.name, userId, { current, total, _ ->
                        onStage("Загрузка фрагмента музыки", if (total > 0) (current * 100 / total).toInt() else 0, current, total)
                    }, onCall ?: {})

                }
            onStage("Публикация", 100, 0, 0)
            // Фрагмент музыки уже вырезан начиная с musicStartMs в StoryMedia.exportClip,
            // поэтому на сервер передаётся смещение 0.
            apiClient.createStory(userId, mediaUrl, mediaType, caption.orEmpty(), uploadedMusicUrl, 0L, effectiveMusicDurationMs, thumbnailUrl, audience ?: "CONTACTS", audienceIds.orEmpty())
        } catch (e: Exception) {
            // The java CancellationException is the type coroutine cancellation uses, so
            // cancellation is rethrown instead of turning into false.
            if (e is CancellationException) throw e
            Log.e("MessengerRepo", "Ошибка публикации истории: ${e.message}", e)
            false
        } finally {
            temporaryFiles.forEach(File::delete)
        }
    }

    suspend fun deleteMessage(messageId: Long, forEveryone: Boolean, chatId: String) {
        // A missing message or a missing active profile returns without contacting the server.
        val existingMessage = messageDao.getMessageById(messageId) ?: return
        val user = userDao.getUserProfile() ?: return

        // Серверный id хранится в sha256Hash с префиксом "srv_", иначе берём локальный id
        val serverMessageId =
            if (existingMessage.sha256Hash?.startsWith("srv_") == true) {
                existingMessage.sha256Hash.removePrefix("srv_")
            } else {
                existingMessage.id.toString()
            }

        // The server gets the server id when one was stored, otherwise the local id as text.
        val deleteScope = if (forEveryone) "FOR_EVERYONE" else "FOR_ME"
        val success = apiClient.deleteMessage(serverMessageId, user.id, deleteScope)

        // On failure, Room is left unchanged. On success, a delete for everyone is applied by
        // re-syncing the chat from the server, and a delete for me removes only the local row.
        if (success) {
            if (forEveryone) {
                // Базу обновляем через синхронизацию с сервером
                syncMessagesForChat(chatId, user.id)
            } else {
                // Локально удаляем только нам
                messageDao.deleteMessage(messageId)
            }
        }
    }

    // Серверный id сообщения хранится в sha256Hash с префиксом "srv_", как при удалении; null, пока сервер его не дал
    private suspend fun serverIdOf(messageId: Long): String? =
        messageDao.getMessageById(messageId)?.sha256Hash?.takeIf { it.startsWith("srv_") }?.removePrefix("srv_")

    suspend fun editMessage(
        messageId: Long,
        newText: String,
        chatId: String,
    ) {
        // The new text is written first, then the row is read back and written again with isEdited
        // set.
        messageDao.editMessage(messageId, newText)
        messageDao.getMessageById(messageId)?.let { messageDao.insertMessage(it.copy(isEdited = true)) }

        val user = userDao.getUserProfile()
        val myId = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"

        // Обновляем последнее сообщение чата
        chatDao.updateLastMessage(chatId, newText, getCurrentTimeFormatted())

        // A network failure is only logged; the local edit and the new chat preview stay.
        try {
            // На сервер уходит серверный id, иначе локальный
            apiClient.editMessage(serverIdOf(messageId) ?: messageId.toString(), myId, newText)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Ошибка сетевого редактирования: ${e.message}")
        }
    }

    suspend fun pinMessage(
        messageId: Long,
        chatId: String,
        isPin: Boolean,
    ) {
        // 1. Сразу меняем статус закрепления локально
        messageDao.setPinStatus(chatId, messageId, isPin)

        // 2. Уведомляем сервер
        try {
            apiClient.pinMessage(serverIdOf(messageId) ?: messageId.toString(), chatId, isPin)

        } catch (e: Exception) {
            Log.w("MessengerRepo", "Ошибка сетевого закрепления: ${e.message}")
        }
    }

    
    suspend fun forwardMessage(message: MessageEntity, targetChatId: String, senderName: String) {
        // Берем текущего пользователя с fallback на фиксированный id
        val user = userDao.getUserProfile()
        val myId = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        
        val timeStr = getCurrentTimeFormatted()
        val nowMs = System.currentTimeMillis()
        
        val clientHash = PrivitecCrypto.generateMessageHash(targetChatId, message.text, timeStr)
        // The copy keeps the source's media fields but takes a new owner, time and client hash; id
        // 0 keeps the insert from reusing the source row's key, and the id it returns is used for
        // the ack.
        val msgToForward = message.copy(
            chatId = targetChatId,
            senderId = myId,
            senderName = senderName,
            accountUserId = myId,
            isFromMe = true,
            timestamp = timeStr,
            status = "SENT",
            sha256Hash = clientHash,
            isDeleted = false,
            id = 0,
            createdAtMs = nowMs
        )

        val newLocalId = messageDao.insertMessage(msgToForward)

        // Локальный алерт текстом
        val alertText = when {
            // These preview labels differ from the ones in sendMediaMessage; an AUDIO message gets
            // the voice or audio label.
            msgToForward.mediaType == "IMAGE" -> "📷 Фото"
            msgToForward.mediaType == "VIDEO" -> "🎥 Видео"
            msgToForward.mediaType == "FILE" -> "📁 " + (msgToForward.fileName ?: "Файл")
            msgToForward.mediaType == "AUDIO" -> "🎵 Голосовое/Аудио"
            msgToForward.mediaType == "STICKER" -> "✨ Стикер"
            msgToForward.text.isNotEmpty() -> msgToForward.text
            else -> "[Сообщение]"
        }
        
        // Ищем чат по targetChatId сначала для текущего аккаунта, затем без привязки к аккаунту
        val targetChat = chatDao.getChatByIdAndAccount(targetChatId, myId) ?: chatDao.getChatById(targetChatId)
        // The target is searched under the active account first, then under any account, with the
        // same naming rule by prefix as sendMessage.
        val fallbackName = targetChat?.name ?: if (targetChatId.startsWith("saved")) "Избранное" else "Собеседник"
        val fallbackLogin = targetChat?.username ?: ""
        val fallbackAvatar = targetChat?.avatarUrl
        
        chatDao.touchChatWithMessage(
            chatId = targetChatId,
            accountUserId = myId,
            name = fallbackName,
            username = fallbackLogin,
            avatarUrl = fallbackAvatar,
            lastMessage = alertText,
            time = timeStr,
            unreadDelta = 0,
            updatedAt = nowMs
        )
        
        // Пушим в Room для ленты диалога
        scope.launch {
            // The background write rebuilds the list row with unreadCount 0, keeps the stored
            // updatedAt when there is one, and clears the avatar for saved chats.
            val chatRep = chatDao.getChatByIdAndAccount(targetChatId, myId) ?: chatDao.getChatById(targetChatId)
            val listAvatarUrl = if (targetChatId.startsWith("saved")) null else chatRep?.avatarUrl
            
            chatDao.insertChat(
                ChatEntity(
                    id = targetChatId,
                    accountUserId = myId,
                    name = chatRep?.name ?: if (targetChatId.startsWith("saved")) "Избранное" else "Собеседник",
                    username = chatRep?.username ?: "",
                    lastMessage = alertText,
                    lastMessageTime = msgToForward.timestamp,
                    avatarUrl = listAvatarUrl,
                    unreadCount = 0,
                    updatedAt = chatRep?.updatedAt ?: System.currentTimeMillis()
                )
            )
        }
        
        // Отправляем на сервер Privitec
        socketService.sendMessage(
            chatId = targetChatId,
            content = if (msgToForward.text.isEmpty()) alertText else msgToForward.text,
            senderId = myId,
            type = msgToForward.mediaType,
            mediaUrl = msgToForward.mediaUrl,
            fileName = msgToForward.fileName,
            onAck = { success, serverId ->
                if (success) {
                    // Only a successful ack passes the server id on, tied to the new local row.
                    scope.launch {
                        forwardMessageUpdate(serverId, newLocalId)
                    }
                }
            }
        )

    }

    fun getPinnedMessage(chatId: String): Flow<MessageEntity?> {
        return messageDao.getPinnedMessageFlow(chatId)
    }

    suspend fun setReaction(messageId: Long, reaction: String?) {

        messageDao.updateMessageReaction(messageId, reaction)
    }

    suspend fun editCaption(messageId: Long, newCaption: String) {
        messageDao.updateMessageCaption(messageId, newCaption)
    }

    suspend fun getAllMessagesForChat(chatId: String): List<MessageEntity> {
        return messageDao.getAllMessagesForChat(chatId)
    }

    /**
     * Compares with the active profile's login, trimmed and case-insensitively; with no active
     * profile the answer is false.
     */
    suspend fun verifyLogin(login: String): Boolean {
        val currentUser = userDao.getUserProfile() ?: return false
        return currentUser.login.equals(login.trim(), ignoreCase = true)
    }

    suspend fun updatePasswordByLogin(login: String, newPass: String): Boolean {
        val trimmedLogin = login.trim()
        
        // 1. Сначала пытаемся найти пользователя, зарегистрированного под этим логином в локальной БД
        val userByLogin = userDao.getUserByLogin(trimmedLogin)
        // The stored login of the found row is used as the key, and the new password is saved
        // trimmed.
        if (userByLogin != null) {
            userDao.updatePassword(userByLogin.login, newPass.trim())
            return true
        }
        
        // 2. Если записи нет, проверяем текущего залогиненного пользователя
        val currentUser = userDao.getUserProfile()
        // The active profile is accepted only when its login matches case-insensitively; the
        // update again uses the stored login.
        if (currentUser != null && currentUser.login.equals(trimmedLogin, ignoreCase = true)) {
            userDao.updatePassword(currentUser.login, newPass.trim())
            return true
        }
        
        // 3. Пользователь с таким логином не найден
        return false
    }
    

    /**
     * Serializes every merge of server messages into Room; insertServerMessagesDeduplicated holds
     * it from the first read to the preview update.
     */
    private val serverMessagesMutex = kotlinx.coroutines.sync.Mutex()

    // Вставляет серверные сообщения, пропуская уже имеющиеся локально: дедуплицируем по sha256
    // и по senderId+text+mediaUrl+fileName+timestamp до вставки. Затем обновляет превью чата.
    private suspend fun insertServerMessagesDeduplicated(chatId: String, myUserId: String, serverMessages: List<MessageEntity>): Int {
        // An empty list returns 0 before the lock, so the chat room is not joined and the preview
        // is not touched.
        if (serverMessages.isEmpty()) return 0
        // Одна синхронизация за раз сверяет и вставляет: иначе две (чат открыт, пока синхронизируется
        // список) читают строки до вставки и кладут одно серверное сообщение дважды.
        serverMessagesMutex.lock()
        try {
        // The chat room is joined on every merge, under the lock.
        socketService.joinChat(chatId)

        // A single snapshot of the account's rows, taken before any insert; the mutable sets below
        // also absorb messages accepted earlier in this batch.
        val existing = messageDao.getExistingMessagesForChatAndAccount(chatId, myUserId)
        // Blank hashes are left out so empty values cannot match one another.
        val existingHashes = existing.mapNotNull { it.sha256Hash }.filter { it.isNotBlank() }.toMutableSet()
        // The exact signature puts five fields in one string: sender "u1", text "hi", no media, no
        // file and time "10:05" give "u1|hi|null|null|10:05".
        val existingSigs = existing.map { "${it.senderId}|${it.text}|${it.mediaUrl}|${it.fileName}|${it.timestamp}" }.toMutableSet()
        // Тот же контент с немного разным временем сравниваем по 5-секундному бакету createdAtMs.
        val existingRecent = existing.map { "${it.senderId}|${it.text}|${it.mediaUrl}|${it.fileName}|${it.createdAtMs / 5000L}" }.toMutableSet()
        // Локальные строки, к которым уже приклеен серверный пакет в этом же прогоне.
        val matchedLocalIds = mutableSetOf<Long>()

        val newMessagesToInsert = mutableListOf<MessageEntity>()
        // Oldest first, so each message is paired with the local row in order and the last element
        // is the newest for the preview.
        val sortedAscending = serverMessages.sortedWith(
            compareBy<MessageEntity> { it.createdAtMs }.thenBy { it.timestamp }
        )
        for (msg in sortedAscending) {
            // Without a server hash, only the fuzzy match and the signatures below can pair the
            // message.
            val hash = msg.sha256Hash ?: ""
            val sig = "${msg.senderId}|${msg.text}|${msg.mediaUrl}|${msg.fileName}|${msg.timestamp}"
            val recentSig = "${msg.senderId}|${msg.text}|${msg.mediaUrl}|${msg.fileName}|${msg.createdAtMs / 5000L}"

            // Совпадение с ещё не сопоставленной локальной строкой по sha256.
            var matching = if (hash.isNotEmpty()) {
                // Each local row can be claimed only once per run, so two server copies cannot
                // both attach to the same row.
                existing.firstOrNull {
                    it.id !in matchedLocalIds && it.sha256Hash == hash
                }
            } else null
            // Запасной вариант: тот же отправитель и тип, совпадающий текст (для медиа ещё и имя файла)
            // в пределах 10 секунд; берём ближайшую по времени строку.
            if (matching == null) {
                // Both createdAtMs values must be set and at most 10 s apart: local 1_000_000
                // against server 1_007_500 matches, 1_012_000 does not. Text must match; non-text
                // messages must also match the file name.
                val fuzzyCandidates = existing.asSequence().filter {
                    it.id !in matchedLocalIds &&
                            it.senderId == msg.senderId &&
                            it.mediaType == msg.mediaType &&
                            it.createdAtMs > 0L && msg.createdAtMs > 0L &&
                            kotlin.math.abs(it.createdAtMs - msg.createdAtMs) <= 10_000 &&
                            (if (msg.mediaType == "TEXT") it.text == msg.text else (
                                it.fileName == msg.fileName && it.text == msg.text
                            ))
                }
                // If several rows qualify, the one closest in time wins.
                matching = fuzzyCandidates.minByOrNull { kotlin.math.abs(it.createdAtMs - msg.createdAtMs) }
            }

            if (matching != null) {
                matchedLocalIds += matching.id
                // Серверный хеш (srv_) переносим на найденную локальную строку.
                val srvHash = msg.sha256Hash
                // A server hash is written only when it carries the "srv_" prefix and differs, so
                // a local row gains the server id that delete, edit and pin use.
                if (srvHash != null && srvHash.startsWith("srv_") && matching.sha256Hash != srvHash) {
                    messageDao.updateMessageHash(matching.id, srvHash)
                }
            }

            // Локально удалённое сообщение, которое сервер вернул неудалённым, не трогаем.
            if (matching?.isDeleted == true && !msg.isDeleted) {
                // A local deletion wins over a server copy that is not deleted, so the message
                // does not come back.
                continue
            }

            // Изменились флаги удаления или рекламы либо текст на сервере (правка) — заменяем локальную
            // строку серверной версией, сохраняя локальный id и, для медиа, локальный файл. Удаление не правка.
            val editedOnServer = matching != null && msg.mediaType == "TEXT" && !msg.isDeleted && msg.text != matching.text
            // Replacement happens when either side is deleted, the advertisement flag differs, or
            // a text message changed on the server. For example, server text "hello!" against
            // local "hello" replaces the row and keeps isEdited true.
            if (matching != null && (msg.isDeleted || matching.isDeleted ||
                        msg.isAdvertisement != matching.isAdvertisement || editedOnServer)
            ) {
                // Reusing matching.id targets the local row's key instead of adding a row with a
                // fresh id. localFileUri is kept only when the message has a mediaUrl.
                messageDao.insertMessage(
                    msg.copy(
                        id = matching.id,
                        accountUserId = myUserId,
                        localFileUri = if (msg.mediaUrl != null) matching.localFileUri else null,
                        isEdited = matching.isEdited || editedOnServer
                    )
                )
                // Replaced messages skip the insert check; a matched message that needs no
                // replacement still goes through it, and is skipped only if its hash or one of its
                // signatures is already known.
                continue
            }

            // A message is new only when none of the three keys is known. Its keys are added at
            // once, so a duplicate later in the same batch is dropped.
            if ((hash.isEmpty() || hash !in existingHashes) && sig !in existingSigs && recentSig !in existingRecent) {
                if (hash.isNotEmpty()) existingHashes.add(hash)
                existingSigs.add(sig)
                existingRecent.add(recentSig)
                newMessagesToInsert.add(
                    msg.copy(
                        accountUserId = myUserId
                    )
                )
            }
        }

        if (newMessagesToInsert.isNotEmpty()) {
            // New rows are written in one batch after the loop; replacements were written one by
            // one above.
            messageDao.insertMessages(newMessagesToInsert)
        }

        // Превью чата строим по хронологически новейшему серверному сообщению.
        val newestServerMsg = sortedAscending.lastOrNull() ?: newMessagesToInsert.lastOrNull()
        if (newestServerMsg == null) return newMessagesToInsert.size

        val exChat = chatDao.getChatByIdAndAccount(chatId, myUserId) ?: chatDao.getChatById(chatId)
        // The preview comes from the newest server message, whether or not it was inserted.
        // Captions are used for photos, videos and audio when present.
        val displayPreview = when {
            newestServerMsg.mediaType == "IMAGE" -> "📷 ${newestServerMsg.text.takeIf { it.isNotBlank() } ?: "Фотография"}"
            newestServerMsg.mediaType == "VIDEO" -> "🎥 ${newestServerMsg.text.takeIf { it.isNotBlank() } ?: "Видеозапись"}"
            newestServerMsg.mediaType == "VOICE" -> "🎤 Голосовое сообщение"
            newestServerMsg.mediaType == "AUDIO" -> "🎵 ${newestServerMsg.text.takeIf { it.isNotBlank() } ?: "Аудиозапись"}"
            newestServerMsg.mediaType == "ROUND_VIDEO" -> "⚪ Видеосообщение"
            newestServerMsg.mediaType == "STICKER" -> "⭐ Стикер"
            newestServerMsg.mediaType == "FILE" -> "📎 Файл: ${newestServerMsg.fileName ?: "Документ"}"
            newestServerMsg.mediaType == "STREAK_INVITE" -> "🔥 Серия общения"
            newestServerMsg.text.isNotBlank() -> newestServerMsg.text
            else -> "[Вложение]"
        }

        // Own messages get a "Вы: " prefix except in saved chats.
        val chatPreview = if (newestServerMsg.isFromMe && !chatId.startsWith("saved")) "Вы: $displayPreview" else displayPreview
        val chatName = exChat?.name ?: if (chatId.startsWith("saved")) "Избранное" else "Собеседник"
        val chatUsername = exChat?.username ?: ""
        val chatAvatar = exChat?.avatarUrl
        val chatTimestamp = newestServerMsg.timestamp
        // Время активности чата: createdAtMs сообщения, а если его нет — текущее время.
        val incomingLastActivity = if (newestServerMsg.createdAtMs > 0) newestServerMsg.createdAtMs else System.currentTimeMillis()

        // A sync never raises the unread count; only preview, time and ordering change.
        chatDao.touchChatWithMessage(
            chatId = chatId,
            accountUserId = myUserId,
            name = chatName,
            username = chatUsername,
            avatarUrl = chatAvatar,
            lastMessage = chatPreview,
            time = chatTimestamp,
            unreadDelta = 0,
            updatedAt = incomingLastActivity
        )

        return newMessagesToInsert.size
        } finally { serverMessagesMutex.unlock() }
    }


    suspend fun syncMessagesForChat(chatId: String, myUserId: String) {
        // Without a context there are no stored marks: the applied reset reads as 0 and nothing is
        // stored.
        val prefs = context?.getSharedPreferences("history_reset", Context.MODE_PRIVATE)
        // One mark per account and chat, for example "u1:c1".
        val resetMark = "$myUserId:$chatId"
        try {
            val messages = apiClient.fetchMessages(chatId, myUserId)
            val appliedReset = prefs?.getLong(resetMark, 0L) ?: 0L
            // The server's reset value is compared with the last one applied here, and only a
            // larger one is applied.
            val effectiveReset = maxOf(appliedReset, apiClient.historyReset(chatId, myUserId))
            // Each reset value is applied once: with 100 stored and 250 from the server, history
            // is reset to 250 and 250 is stored; the next sync sees 250 against 250 and skips it.
            if (effectiveReset > appliedReset) {
                messageDao.applyServerHistoryReset(chatId, myUserId, effectiveReset)
                chatDao.applyHistoryResetPreview(chatId, myUserId, effectiveReset)
                prefs?.edit()?.putLong(resetMark, effectiveReset)?.apply()
            }
            // Use the archive when the server returned nothing, the fetch failed and no reset applies
            val messagesToStore = if (
                messages.isEmpty() &&
                !apiClient.historyFetchSucceeded(chatId, myUserId) &&
                effectiveReset == 0L
            ) {
                // The archive is used only when the live fetch returned nothing, did not succeed,
                // and no reset was ever applied, so a reset chat is not refilled from the archive.
                apiClient.fetchMessagesFromArchive(chatId, myUserId)
            } else {
                messages
            }
            insertServerMessagesDeduplicated(chatId, myUserId, messagesToStore)
        } catch (e: Exception) {
            // On any failure the archive is tried only when no reset is recorded; errors in that
            // fallback are swallowed by runCatching.
            Log.w("MessengerRepo", "Ошибка синхронизации истории")
            val appliedReset = prefs?.getLong(resetMark, 0L) ?: 0L
            if (appliedReset != 0L) return
            runCatching {
                val archived = apiClient.fetchMessagesFromArchive(chatId, myUserId)
                insertServerMessagesDeduplicated(chatId, myUserId, archived)
            }
        }
    }

    /**
     * The group is created with the stored session token of the active account; when the server
     * returns null nothing is stored locally.
     */
    suspend fun createGroup(name: String, memberIds: List<String>): ChatEntity? {
        val myId = userDao.getUserProfile()?.id
            ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val token = context?.let { AuthSessionStore(it).read(myId) }
        val group = apiClient.createGroup(name, myId, memberIds, token)
            ?: return null
        // The new group is saved in Room and its socket room joined at once, without waiting for
        // the next chat sync.
        chatDao.insertChat(group)
        socketService.joinChat(group.id)
        return group
    }


    // Returns the number of messages restored from the server
    suspend fun syncAllCloudData(): Int {
        // Counts only newly inserted messages, not rows replaced by server versions.
        var totalRestored = 0
        val profile = userDao.getUserProfile() ?: return 0
        val myId = profile.id
        try {
            val serverChats = apiClient.fetchChats(myId)
            // An empty list returns 0 without touching Room, since an unreachable server and an
            // empty account cannot be told apart here.
            if (serverChats.isEmpty()) return totalRestored // Сервер пуст или недоступен
            syncServerChatsSafely(serverChats, myId)
            // Every chat is fetched one after another, with no limit; an exception stops the loop
            // and returns the count reached so far.
            for (chat in serverChats) {
                val serverMessages = apiClient.fetchMessages(chat.id, myId)
                val inserted = insertServerMessagesDeduplicated(chat.id, myId, serverMessages)
                totalRestored += inserted
            }
        } catch (e: Exception) {
            Log.e("MessengerRepo", "Ошибка syncAllCloudData: ${e.message}", e)
        }
        return totalRestored
    }
    /**
     * Legacy ids are refused before anything changes. Otherwise one account is active, backed up
     * and given a saved chat, then the socket is reconnected and histories are synced.
     */
    suspend fun switchAccount(userId: String) {
        if (isLegacyAccount(userId)) {
            Log.w("MessengerRepo", "Попытка переключиться на устаревший демо-аккаунт заблокирована: $userId")
            return
        }
        // All accounts are deactivated before the target is activated, so exactly the target is
        // active if its row exists.
        userDao.deactivateAllAccounts()
        userDao.activateAccount(userId)
        backupAccounts()
        // Гарантируем наличие "Избранное" для нового аккаунта
        getOrCreateSavedMessagesChat(userId)
        // Переподключаем сокет для нового аккаунта
        socketService.disconnect()
        // initSocketConnection syncs its own first 10 chats; this method then fetches the chat
        // list itself and syncs the histories of the first 15.
        initSocketConnection()
        // Загружаем чаты и сообщения нового аккаунта с сервера
        try {
            val serverChats = apiClient.fetchChats(userId)
            if (serverChats.isEmpty()) return
            syncServerChatsSafely(serverChats, userId)
            for (chat in serverChats.take(15)) {
                syncMessagesForChat(chat.id, userId)
            }
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Ошибка синхронизации при смене аккаунта: ${e.message}")
        }
    }
    suspend fun addSecondAccount(
        name: String,
        username: String,
        phone: String,
        bio: String = "Пользователь PRIVITEC ⚡"
    ) {
        // "privitec" becomes "@privitec" here, and login below stores "privitec".
        val cleanUsername = if (!username.startsWith("@")) "@$username" else username
        // The id is derived from the current millis, so two accounts added in the same millisecond
        // would share an id.
        val secondId = "account_" + System.currentTimeMillis().toString()
        // The new account is saved inactive; it becomes active only through switchAccount or a
        // login.
        val newUser = UserEntity(
            id = secondId,
            name = name,
            phone = phone,
            username = cleanUsername,
            bio = bio,
            status = "Доступен",
            avatarUrl = null,
            isActive = false,
            login = cleanUsername.trimStart('@')
        )
        userDao.saveUserProfile(newUser)
        getOrCreateSavedMessagesChat(secondId)
        backupAccounts()
    }

    suspend fun acceptSecureAuth(result: JSONObject) {
        val userJson = result.getJSONObject("user")
        val userId = userJson.getString("id")
        val accessToken = result.getString("accessToken")
        // Fails with IllegalArgumentException before anything is stored when the id is blank or
        // the token is shorter than 40 characters.
        require(userId.isNotBlank() && accessToken.length >= 40)
        // The token is stored before the profile, so later calls such as createGroup and logout
        // can read it under this id.
        AuthSessionStore(requireNotNull(context)).save(userId, accessToken)

        // A value equal to the text "null" counts as empty, as does a missing key.
        val login = userJson.optString("username").takeIf { it != "null" }.orEmpty()
        userDao.deactivateAllAccounts()
        // The avatar is stored as an absolute URL; a blank or "null" value leaves it null.
        val avatarUrl = userJson.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" }?.let(PrivitecApiClient::absoluteUrl)
        // The profile is saved active with an empty password, after every other account was
        // deactivated.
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
        // The socket is fully set up again, with listeners, heartbeat and the first 10 chats
        // synced.
        initSocketConnection()
    }

    /**
     * Tries the server first; only when it does not confirm, falls back to a non-legacy local
     * account whose password equals the trimmed input.
     */
    suspend fun login(loginOrPhone: String, pass: String): AuthResult {
        val result = apiClient.login(loginOrPhone, pass)
        if (result.success && result.userId != null) {
            // The server avatar is resolved before the row is saved, so the profile never stores a
            // relative path.
            val remoteAvatarUrl = result.avatarUrl?.let { AvatarUrls.resolve(it) }
            // The name falls back to the username, then to the input. The username gets "@" unless
            // it has one already, so "ivan" is stored as "@ivan".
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
            // connect is called directly rather than through initSocketConnection, so no listeners
            // or heartbeat are installed here.
            socketService.connect(result.userId)
            // Histories of the first 15 chats are synced; any failure is only logged and the login
            // still succeeds.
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
        // Legacy accounts are never accepted, even when the password matches.
        if (localUser != null && localUser.password == pass.trim() && !isLegacyUser(localUser)) {
            userDao.deactivateAllAccounts()
            userDao.activateAccount(localUser.id)
            backupAccounts()
            getOrCreateSavedMessagesChat(localUser.id)
            socketService.disconnect()
            socketService.connect(localUser.id)
            // The local result carries only the id, username and name; all other fields keep their
            // defaults.
            return AuthResult(
                success = true,
                userId = localUser.id,
                username = localUser.username,
                name = localUser.name
            )
        }
        // When both paths fail, the server's own result, with its error, is returned.
        return result
    }


    /**
     * Merges server chats into the account's rows, keeping local values wherever the server has
     * blanks or placeholders, and joins every chat room. The account is the argument, else the
     * active profile, else nothing happens.
     */
    suspend fun syncServerChatsSafely(serverChats: List<ChatEntity>, accountUserId: String?) {
        val localUser = userDao.getUserProfile()
        val uid = accountUserId ?: localUser?.id ?: return
        
        // Scope server chats to the current account; saved chats get a per-account id
        val normalizedServerChats = serverChats.map { chat ->
            val isSaved = chat.phone == "Избранное" || chat.name == "Избранное" || chat.id.startsWith("saved")
            // Any saved chat is moved to the per-account id: a server row "abc" named with the
            // saved-messages name becomes "saved_u1" for account u1.
            if (isSaved) {
                chat.copy(id = "saved_$uid", accountUserId = uid)
            } else {
                chat.copy(accountUserId = uid)
            }
        }

        // Remove saved chats stored under a server id other than the per-account one
        try {
            // Cleanup runs only for an account that already has chats. It deletes rows stored
            // under the server's raw id for a saved chat; any error here is ignored.
            val currentChatsCount = chatDao.getChatCountForAccount(uid)
            if (currentChatsCount > 0) {
                serverChats.forEach { serverChat ->
                    if (serverChat.name == "Избранное" || serverChat.phone == "Избранное") {
                        if (serverChat.id != "saved_$uid") {
                            chatDao.deleteChatForAccount(serverChat.id, uid)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        normalizedServerChats.forEach { serverChat ->
            val localChat = chatDao.getChatByIdAndAccount(serverChat.id, uid)
            // The server's lastSeen is turned into display text before both the update and the
            // insert.
            val humanFmt = formatHumanLastSeen(serverChat.lastSeenTime)

            if (localChat != null) {
                // Blank server name, username and phone keep the local values.
                val safeName = serverChat.name.takeIf { it.isNotBlank() } ?: localChat.name
                val safeUsername = serverChat.username.takeIf { it.isNotBlank() } ?: localChat.username
                val safePhone = serverChat.phone.takeIf { it.isNotBlank() } ?: localChat.phone
                // A null server avatar keeps the local one, resolved to a URL.
                val safeAvatar = serverChat.avatarUrl ?: AvatarUrls.resolve(localChat.avatarUrl)
                // The frame always comes from the server, even when it is null.
                val safeEquippedFrame = serverChat.equippedFrame

                // Placeholder previews from the server, "[Вложение]" or "Вложение", never replace
                // a real local preview.
                val safeLastMessage = if (serverChat.lastMessage.isNotBlank() &&
                    serverChat.lastMessage != "[Вложение]" &&
                    serverChat.lastMessage != "Вложение") {
                    serverChat.lastMessage
                } else {
                    localChat.lastMessage
                }

                // A blank server time, or exactly "12:00", keeps the local time.
                val safeLastMessageTime = if (serverChat.lastMessageTime.isNotBlank() && serverChat.lastMessageTime != "12:00") {
                    serverChat.lastMessageTime
                } else {
                    localChat.lastMessageTime
                }

                // Streak fields prefer local values that are set; active is true if either side
                // says so, so a sync never ends a streak.
                val safeStreakDays = if (localChat.streakDays > 0) localChat.streakDays else serverChat.streakDays
                val safeStreakActive = localChat.streakActive || serverChat.streakActive
                val safeMyMessages = if (localChat.myMessagesToday > 0) localChat.myMessagesToday else serverChat.myMessagesToday
                val safeTheirMessages = if (localChat.theirMessagesToday > 0) localChat.theirMessagesToday else serverChat.theirMessagesToday
                val safeLastStreakDate = if (localChat.lastStreakDate.isNotBlank()) localChat.lastStreakDate else serverChat.lastStreakDate

                val mergedChat = localChat.copy(
                    name = safeName,
                    username = safeUsername,
                    avatarUrl = safeAvatar,
                    equippedFrame = safeEquippedFrame,
                    lastMessage = safeLastMessage,
                    lastMessageTime = safeLastMessageTime,
                    isOnline = serverChat.isOnline,
                    lastSeenTime = humanFmt,
                    phone = safePhone,
                    streakDays = safeStreakDays,
                    streakActive = safeStreakActive,
                    myMessagesToday = safeMyMessages,
                    theirMessagesToday = safeTheirMessages,
                    lastStreakDate = safeLastStreakDate
                )
                // An existing row is updated in place; a new chat is inserted with the account id
                // and the formatted lastSeen.
                chatDao.updateChat(mergedChat)
            } else {
                val entity = serverChat.copy(
                    accountUserId = uid,
                    lastSeenTime = humanFmt
                )
                chatDao.insertChat(entity)
            }
            // Join the chat room on the socket
            socketService.joinChat(serverChat.id)
        }
    }

    /**
     * Blank input gives "был(а) недавно"; online markers give "в сети"; a timestamp becomes
     * relative text; any other string is returned trimmed as it is.
     */
    fun formatHumanLastSeen(raw: String?): String {
        if (raw.isNullOrBlank()) return "был(а) недавно"
        
        val trimmed = raw.trim()
        if (trimmed == "в сети" || trimmed.equals("online", ignoreCase = true) || trimmed == "только что") {
            return "в сети"
        }
        
        // Only strings containing "T" or starting with "202" are parsed as timestamps; everything
        // else passes through unchanged.
        if (trimmed.contains("T") || trimmed.startsWith("202")) {
            try {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                
                // The fractional part is cut at the first "."; parse reads only the leading
                // pattern, so a trailing zone letter right after the seconds is ignored. The time
                // is read as UTC.
                val cleanDate = trimmed.substringBefore(".")
                val date = formatter.parse(cleanDate) ?: return "был(а) недавно"
                
                val now = System.currentTimeMillis()
                // For example, 30 s ago gives "был(а) только что" and 45 min ago "был(а) 45 мин.
                // назад"; a time in the future also gives "только что".
                val diffInSeconds = (now - date.time) / 1000L
                val diffInMinutes = diffInSeconds / 60
                
                val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                // The HH:mm text uses the device time zone, even though the input was read as UTC.
                val timeStr = timeFormatter.format(date)
                
                val calNow = java.util.Calendar.getInstance()
                val calMsg = java.util.Calendar.getInstance().apply { time = date }

                return when {
                    diffInMinutes < 1L -> "был(а) только что"
                    diffInMinutes < 60L -> "был(а) ${diffInMinutes} мин. назад"
                    // The calendar checks run only after an hour has passed, comparing day of year
                    // and year of now and of the message.
                    calNow.get(java.util.Calendar.DAY_OF_YEAR) == calMsg.get(java.util.Calendar.DAY_OF_YEAR) && 
                    calNow.get(java.util.Calendar.YEAR) == calMsg.get(java.util.Calendar.YEAR) -> {
                        "был(а) сегодня в $timeStr"
                    }
                    calNow.get(java.util.Calendar.DAY_OF_YEAR) - calMsg.get(java.util.Calendar.DAY_OF_YEAR) == 1 &&
                    calNow.get(java.util.Calendar.YEAR) == calMsg.get(java.util.Calendar.YEAR) -> {
                        "был(а) вчера в $timeStr"
                    }
                    else -> {
                        // Older dates use the Russian locale with the full month name.
                        val outFormatter = SimpleDateFormat("d MMMM в HH:mm", Locale("ru"))
                        "был(а) ${outFormatter.format(date)}"
                    }
                }
            } catch (e: Exception) {
                // Any parse failure falls back to the generic text instead of showing the raw
                // string.
                return "был(а) недавно"
            }
        }
        return trimmed
    }


    // ── АВТОРИЗАЦИЯ ─────────────────────────────────────────────────────────────

    suspend fun register(username: String, name: String, phone: String, pass: String): AuthResult {
        // On server success, saves an active profile and connects. If the error text looks like a
        // network failure, creates an offline-only account. Any other failure is returned
        // unchanged.
        val result = apiClient.register(username, name, phone, pass)
        if (result.success && result.userId != null) {
            // The server username is used only when it starts with "@"; otherwise the input gets
            // "@" in front.
            val newProfile = UserEntity(
                id = result.userId,
                name = result.name ?: name,
                phone = result.phone ?: phone,
                username = result.username?.takeIf { it.startsWith("@") } ?: "@$username",
                bio = "Новый пользователь PRIVITEC ⚡",
                status = "Доступен",
                isActive = true,
                login = username,
                password = pass
            )
            userDao.deactivateAllAccounts()
            userDao.saveUserProfile(newProfile)
            backupAccounts()
            getOrCreateSavedMessagesChat(result.userId)
            socketService.disconnect()
            // As in login, connect is called directly without listeners or heartbeat.
            socketService.connect(result.userId)
        } else if (result.errorMessage?.contains("Unable to resolve host", ignoreCase = true) == true ||
                   result.errorMessage?.contains("Failed to connect", ignoreCase = true) == true ||
                   result.errorMessage?.contains("timeout", ignoreCase = true) == true) {
            // Оффлайн заглушка
            val localId = "user_${System.currentTimeMillis()}"
            // The offline account gets a "user_" id from the current millis, and a blank name
            // becomes the username.
            val newProfile = UserEntity(id = localId, name = name.ifBlank { username }, phone = phone,
                username = if (username.startsWith("@")) username else "@$username",
                bio = "Новый пользователь PRIVITEC ⚡", status = "Доступен", isActive = true,
                login = username, password = pass)
            userDao.deactivateAllAccounts()
            userDao.saveUserProfile(newProfile)
            backupAccounts()
            getOrCreateSavedMessagesChat(localId)
            socketService.disconnect()
            socketService.connect(localId)
            // The offline account reports success, so callers cannot tell it from a server
            // registration by this result.
            return AuthResult(true, userId = localId, username = username, name = name)
        }
        return result
    }

    /**
     * Выход из аккаунта: завершает сессию на сервере, удаляет сохранённую
     * сессию и деактивирует аккаунты в локальной БД.
     */
    suspend fun logout() {
        // Ends the server session only when a stored session exists for the active account, then
        // disconnects the socket and deactivates all accounts. Account rows stay in Room.
        val current = userDao.getUserProfile()
        val uid = current?.id
        val ctx = context
        if (ctx != null && uid != null) {
            val store = AuthSessionStore(ctx)
            if (store.read(uid) != null) {
                // The stored session is removed after the server call; the local rows are
                // deactivated below either way.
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
    internal fun generateContextualReply(userMessage: String, interlocutorName: String): String {
        // Branches are checked in order on lowercase substrings, so "как дела, привет" gets the
        // greeting.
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
                "Сервер онлайн: ${PrivitecApiClient.BASE_URL}, сокеты подключены!"
            else -> "Сообщение доставлено на сервер chat.example \uD83D\uDC4D"
        }
    }

    /**
     * A new formatter on each call; only hours and minutes in the default locale and time zone,
     * with no date.
     */
    internal fun getCurrentTimeFormatted(): String {
        val sdf = SimpleDateFormat("HH:mm", Locale.getDefault())
        return sdf.format(Date())
    }

    /**
     * Ensures a saved chat for every non-legacy account, existing or not.
     */
    private suspend fun seedInitialDataIfNeeded() {
        // Вызываем создание "Избранного" для всех аккаунтов, кроме устаревших
        userDao.getAllAccounts().forEach { account ->
            if (!isLegacyUser(account)) {
                getOrCreateSavedMessagesChat(account.id)
            }
        }
    }


    /**
     * createdAt is set when the notification object is built, not when it is shown.
     */
    data class InAppNotification(
        val chatId: String?,
        val title: String,
        val text: String,
        val createdAt: Long = System.currentTimeMillis()
    )

    /**
     * The saved chat id is "saved_" plus the user id. A found row is repaired, a missing one is
     * created locally and then on the server in the background.
     */
    suspend fun getOrCreateSavedMessagesChat(userId: String): ChatEntity {
        val myChatId = "saved_$userId"
        var savedChat = chatDao.getChatByIdAndAccount(myChatId, userId) ?: chatDao.getChatById(myChatId)
        /**
         * An updatedAt more than 24 h in the future is reset to now: with now T, a row at T+2 days
         * is corrected and keeps its place among other chats.
         */
        val dayAheadLimit = System.currentTimeMillis() + (24 * 60 * 60 * 1000L)
        
        if (savedChat != null) {
            if (savedChat.updatedAt > dayAheadLimit) {
                savedChat = savedChat.copy(accountUserId = userId, updatedAt = System.currentTimeMillis())
                chatDao.updateChat(savedChat)
            } else if (savedChat.accountUserId != userId) {
                savedChat = savedChat.copy(accountUserId = userId)
                chatDao.insertChat(savedChat)
            }
            return savedChat
        }

        // Создаем новый чат "Избранное", если его нет
        val currentTimeFormatted = getCurrentTimeFormatted()
        val currentTimeMillis = System.currentTimeMillis()
        val newChat = ChatEntity(
            id = myChatId,
            accountUserId = userId,
            name = "Избранное",
            username = "@saved",
            bio = "всегда под рукой",
            lastMessage = "Сохраненные сообщения, заметки и файлы \uD83D\uDCCC",
            lastMessageTime = currentTimeFormatted,
            lastSeenTime = "Избранное",
            updatedAt = currentTimeMillis
        )
        /**
         * The local row exists at once; the server call runs in the background, and its errors are
         * ignored.
         */
        chatDao.insertChat(newChat)
        
        scope.launch {
            try {
                apiClient.getOrCreateSavedChat(userId)
            } catch (_: Exception) { }
        }
        
        return newChat
    }

    fun compressImageFileIfNeeded(
        context: android.content.Context,
        inputUriOrPath: String,
        quality: Int = 82,
        maxDimension: Int = 1920
    ): String {
        return try {
            val uri = android.net.Uri.parse(inputUriOrPath)
            val stream = if (inputUriOrPath.startsWith("content://") || inputUriOrPath.startsWith("file://")) {
                context.contentResolver.openInputStream(uri)
            } else {
                java.io.FileInputStream(java.io.File(inputUriOrPath))
            } ?: return inputUriOrPath

            // The full bitmap is decoded first; the stream is closed by use whether or not
            // decoding succeeds.
            val source = stream.use { android.graphics.BitmapFactory.decodeStream(it) } ?: return inputUriOrPath

            // EXIF is read from a second stream because decoding used up the first; any failure,
            // even an Error, counts as normal orientation.
            val orientation = try {
                if (inputUriOrPath.startsWith("content://") || inputUriOrPath.startsWith("file://")) {
                    context.contentResolver.openInputStream(uri)?.use { exifStream ->
                        androidx.exifinterface.media.ExifInterface(exifStream).getAttributeInt(
                            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                        )
                    } ?: androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                } else {
                    java.io.FileInputStream(java.io.File(inputUriOrPath)).use { exifStream ->
                        androidx.exifinterface.media.ExifInterface(exifStream).getAttributeInt(
                            androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                            androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
                        )
                    }
                }
            } catch (_: Throwable) {
                androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
            }

            val matrix = android.graphics.Matrix()
            when (orientation) {
                // Rotations, flips and the transpose and transverse cases are built into one
                // matrix.
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(-90f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1f, 1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1f, -1f)
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSPOSE -> {
                    matrix.setRotate(90f)
                    matrix.postScale(-1f, 1f)
                }
                androidx.exifinterface.media.ExifInterface.ORIENTATION_TRANSVERSE -> {
                    matrix.setRotate(-90f)
                    matrix.postScale(-1f, 1f)
                }
            }

            // With an identity matrix no copy is made; otherwise the source is recycled only if
            // createBitmap returned a new bitmap.
            val orientedBitmap = if (!matrix.isIdentity) {
                val oriented = android.graphics.Bitmap.createBitmap(
                    source,
                    0,
                    0,
                    source.width,
                    source.height,
                    matrix,
                    true
                )
                if (oriented !== source) {
                    source.recycle()
                }
                oriented
            } else {
                source
            }

            val srcWidth = orientedBitmap.width
            val srcHeight = orientedBitmap.height
            // Only images larger than maxDimension are scaled down, keeping the aspect ratio:
            // 4000x3000 with 1920 gives 0.48 and 1920x1440.
            val scale = if (srcWidth > maxDimension || srcHeight > maxDimension) {
                maxDimension.toFloat() / max(srcWidth, srcHeight).toFloat()
            } else {
                1f
            }

            val target = if (scale < 1f) {
                android.graphics.Bitmap.createScaledBitmap(
                    orientedBitmap,
                    (srcWidth * scale).toInt(),
                    (srcHeight * scale).toInt(),
                    true
                )
            } else {
                orientedBitmap
            }

            // The timestamped name keeps earlier outputs from being overwritten; quality is
            // clamped to 40..95, so 100 becomes 95.
            val outFile = java.io.File(context.cacheDir, "img_compressed_${System.currentTimeMillis()}.jpg")
            outFile.outputStream().use { out ->
                target.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality.coerceIn(40, 95), out)
            }

            // The scaled copy and the oriented bitmap are recycled after writing; only the file
            // path is returned.
            if (target !== orientedBitmap) target.recycle()
            orientedBitmap.recycle()
            outFile.absolutePath
        } catch (e: Exception) {
            android.util.Log.w("MessengerRepo", "Image compression fallback: ${e.message}")
            inputUriOrPath
        }
    }

    /**
     * Counts one message and works out the streak. Counters restart when streakCountDate is not
     * today; the day count grows only when both sides wrote today.
     */
    fun calculateUpdatedStreak(chat: ChatEntity, isSentByMe: Boolean): StreakUpdateResult {
        val sdfFormat = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
        val today = sdfFormat.format(java.util.Date())
        
        // The counters are today's only when streakCountDate is today; otherwise (or when no day
        // is recorded) they start again from zero.
        val isNewDay = chat.streakCountDate != today
        var myMsgToday = if (isNewDay) 0 else chat.myMessagesToday
        var theirMsgToday = if (isNewDay) 0 else chat.theirMessagesToday
        
        // Exactly one counter grows per call, chosen by isSentByMe.
        if (isSentByMe) myMsgToday++ else theirMsgToday++
        
        val bothParticipatedToday = (myMsgToday >= 1) && (theirMsgToday >= 1)
        var newStreakDays = chat.streakDays
        var newStreakActive = chat.streakActive
        var newLastStreakDate = today
        
        // No streak date yet: a streak starts at 1 (or keeps a positive count) once both sides
        // wrote or it is already active.
        if (chat.lastStreakDate.isBlank()) {
            if (bothParticipatedToday || newStreakActive) {
                newStreakDays = if (newStreakDays > 0) newStreakDays else 1
                newStreakActive = true
            }
        } else if (chat.lastStreakDate != today) {
            // Check if yesterday
            val sdf = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.getDefault())
            try {
                val lastDate = sdf.parse(chat.lastStreakDate)!!
                val currDate = sdf.parse(today)!!
                val diffMillis = currDate.time - lastDate.time
                // The gap in whole days between the last streak date and today, both at local
                // midnight.
                val diffDays = (diffMillis / (24 * 60 * 60 * 1000)).toInt()
                
                // Consecutive day: with 3 days and both sides today the result is 4; a streak of 0
                // jumps to 2, counting yesterday and today.
                if (diffDays == 1) {
                    // Consecutive day
                    if (bothParticipatedToday) {
                        newStreakDays = if (newStreakDays <= 0) 2 else newStreakDays + 1
                        newStreakActive = true
                    }
                } else if (diffDays > 1) {
                    // Broken
                    if (bothParticipatedToday) {
                        newStreakDays = 1
                        newStreakActive = true
                    } else {
                        newStreakDays = 0
                        newStreakActive = false
                    }
                }
            } catch (e: Exception) {
                // An unreadable stored date counts as a continued streak when both sides wrote
                // today.
                if (bothParticipatedToday) {
                    newStreakDays = if (newStreakDays <= 0) 1 else newStreakDays + 1
                    newStreakActive = true
                }
            }
        } else {
            // Same day
            if (bothParticipatedToday && newStreakDays <= 0) {
                newStreakDays = 1
                newStreakActive = true
            }
        }
        
        // Don't update streak day date unless bothParticipatedToday
        if (!bothParticipatedToday) {
            newLastStreakDate = chat.lastStreakDate
        }
        
        // The counters returned are today's values after this message; the caller writes all five
        // fields.
        return StreakUpdateResult(
            days = newStreakDays,
            active = newStreakActive,
            myCount = myMsgToday,
            theirCount = theirMsgToday,
            lastDate = newLastStreakDate
        )
    }

    // Streak values: day count, whether it is active, both sides' counts and the last date.
    data class StreakUpdateResult(
        val days: Int,
        val active: Boolean,
        val myCount: Int,
        val theirCount: Int,
        val lastDate: String
    )

}
