package ru.privitec.messenger.data.repository

import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    private val chatDao: ChatDao,
    private val userDao: UserDao,
    private val apiClient: PrivitecApiClient,
    private val scope: CoroutineScope
) {
    private val socketService = PrivitecSocketService()
    private var heartbeatJob: Job? = null

    private suspend fun initSocketConnection() {
        val user = userDao.getUserProfile()
        // Returning here leaves the listeners, heartbeat and socket untouched, so nothing connects
        // until a non-legacy profile exists.
        if (user == null || isLegacyUser(user)) {
            Log.d("MessengerRepo", "Нет активного пользовательского аккаунта, сокет ожидает авторизацию")
            return
        }
        val userId = user.id

        refreshFirebaseToken(userId)

        // Регистрируем пользователя на сервере
        scope.launch {
            // The profile is read again inside the coroutine because it may change after the check
            // above; the captured user is the fallback.
            val freshUser = userDao.getUserProfile() ?: user
            if (!isLegacyUser(freshUser)) {
                apiClient.initUser(userId, freshUser.displayName, freshUser.username, freshUser.about)
            }
        }

        // Настраиваем слушателей событий сокета
        socketService.onNewMessageListener = { json -> handleIncomingSocketMessage(json) }

        // Слушатель удаления сообщений — убираем из Room
        socketService.onMessageDeletedListener = { event ->
            scope.launch {
                val messageId = event.getString("messageId")
                // optString yields an empty string when chatId is absent, hence the blank check
                // before touching the preview.
                val chatId = event.optString("chatId")
                messageDao.markDeletedById(messageId)
                if (chatId.isNotBlank()) {
                    chatDao.clearChatPreviewIfLastMessage(chatId, messageId)
                }
            }
        }

        // Слушатель прочитанных сообщений — помечаем как прочитанные в Room
        socketService.onMessagesReadListener = { cid, readerUid ->
            scope.launch {
                messageDao.markChatRead(cid, readerUid)
            }
        }

        // Слушатель онлайн-статуса
        socketService.onUserStatusListener = { uid, isOnline, lastSeen ->
            scope.launch {
                // The set is replaced with a new one on each event rather than changed in place.
                onlineUserIds = if (isOnline) onlineUserIds + uid else onlineUserIds - uid
                if (!isOnline && lastSeen.isNotBlank()) {
                    // lastSeen is recorded only for offline events that carry a non-blank value.
                    lastSeenMap = lastSeenMap + (uid to lastSeen)
                }
            }
        }

        // Перезапускаем Heartbeat-цикл
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (true) {
                // The first ping goes out one full interval after launch, and the loop runs until
                // the job is cancelled.
                delay(heartbeatIntervalMs.toLong())
                socketService.pingServer()
            }
        }

        // Listeners are assigned before connecting, so events that arrive right after connect
        // already have a handler.
        socketService.connect(userId)

        // Синхронизируем чаты с сервером
        try {
            // Any failure in fetching or syncing is only logged, so setup still completes with
            // whatever Room already holds.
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
        if (isLegacyAccount(userId)) return
        try {
            // The token arrives asynchronously; this try only catches errors thrown synchronously,
            // such as Firebase not being initialised.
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
        if (token.isBlank()) return
        val activeUser = userDao.getUserProfile() ?: return
        if (isLegacyUser(activeUser)) return
        apiClient.saveFcmToken(activeUser.id, token)
    }

    /**
     * Переподключает сокет для активного аккаунта
     */
    fun reconnectSocketIfNeeded() {
        scope.launch {
            val user = userDao.getUserProfile() ?: return@launch
            if (isLegacyUser(user)) return@launch
            apiClient.initUser(user.id, user.displayName, user.username, user.about)
            socketService.connect(user.id)
            syncServerChatsSafely(apiClient.fetchChats(user.id), user.id)
        }
    }

    /**
     * Each getString throws if its field is missing, which ends this coroutine before anything is
     * stored.
     */
    private fun handleIncomingSocketMessage(json: JSONObject) {
        scope.launch {
            val messageId = json.getString("id")
            val chatId = json.getString("chatId")
            val senderId = json.getString("senderId")
            
            val user = userDao.getUserProfile() ?: return@launch
            val myUserId = user.id
            val isLegacy = isLegacyUser(user)
            // A legacy account never counts as the sender, so its messages are stored as not mine
            // with status SENT.
            val isMe = !isLegacy && senderId == myUserId
            val status = if (isLegacy) {
                MessageStatus.SENT.name
            } else if (isMe) MessageStatus.DELIVERED.name else MessageStatus.READ.name
            
            val messageEntity = MessageEntity(
                id = messageId,
                chatId = chatId,
                accountUserId = myUserId,
                senderId = senderId,
                receiverId = json.getString("receiverId"),
                text = json.getString("text"),
                status = status,
                isMine = isMe,
                timestamp = json.getLong("timestamp")
            )
            
            // Сохраняем входящее сообщение в локальную Room БД и обновляем превью чата
            messageDao.insertMessage(messageEntity)
            // preserveUnread = true keeps the chat's existing unread state while the preview
            // follows this message.
            syncChatPreviewFromMessage(messageEntity, myUserId, preserveUnread = true)
        }
    }

    // Список чатов переключается вместе с активным профилем
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getChats(): Flow<List<ChatEntity>> =
        userDao.getUserProfileFlow().flatMapLatest { user ->
            chatDao.getChatsForAccount(user?.id ?: "")
        }

    /**
     * This emits one snapshot and does not update later, unlike getChats.
     */
    fun searchChats(query: String): Flow<List<ChatEntity>> = flow {
        val user = userDao.getUserProfile()
        emit(chatDao.searchChats(query, user?.id ?: ""))
    }

    /**
     * Возвращает уже сохранённый чат либо сохраняет переданный, привязав его к активному аккаунту.
     */
    suspend fun ensureChatExists(chat: ChatEntity): ChatEntity {
        val user = userDao.getUserProfile()
        val myId = user?.id ?: ""
        val targetChat = chat.copy(accountUserId = myId)
        // A chat with the same id under any account also counts as existing; it is then returned
        // unchanged and nothing is inserted.
        val existing = chatDao.getChatByIdAndAccount(chat.id, myId)
            ?: chatDao.getChatById(chat.id)
        if (existing != null) return existing
        chatDao.insertChat(targetChat)
        return targetChat
    }

    fun observeChat(chatId: String, uid: String): Flow<ChatEntity?> =
        chatDao.observeChat(chatId, uid)

    suspend fun getChat(chatId: String): ChatEntity? {
        val user = userDao.getUserProfile()
        // Без активного профиля ищем чат под фиксированным идентификатором аккаунта
        val id = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        // If no chat matches the account, any stored chat with this id is returned regardless of
        // account.
        return chatDao.getChatByIdAndAccount(chatId, id)
            ?: chatDao.getChatById(chatId)
    }

    // Сообщения чата переключаются вместе с активным профилем
    @OptIn(ExperimentalCoroutinesApi::class)
    fun getMessages(chatId: String): Flow<List<MessageEntity>> =
        userDao.getUserProfileFlow().flatMapLatest { user ->
            messageDao.getMessagesForChat(chatId, user?.id ?: "")
        }

    fun getUserProfile(): Flow<UserEntity?> = userDao.getUserProfileFlow()

}
