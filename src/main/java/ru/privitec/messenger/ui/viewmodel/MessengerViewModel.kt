/*
 * Holds the messenger screen state as StateFlows: chats, profile, accounts, stories, folders,
 * premium status, the open chat's messages, incoming calls and the typing flag. Some flows come
 * from the repository and some are private mutable flows that internal helper tasks also write.
 * The init block attaches long-lived collectors on the user profile (premium, folder sync, push
 * token, socket connection, presence) and socket listeners for typing and incoming calls.
 * selectChat starts one job per opened chat that marks it read, loads details and syncs in
 * parallel, then streams its messages. Most chat actions read _selectedChatId and do nothing while
 * no chat is selected, and account-scoped actions return early without a profile id.
 */
package ru.privitec.messenger.ui.viewmodel

import android.app.Application
import android.widget.Toast
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import okhttp3.Call
import org.json.JSONObject
import ru.privitec.messenger.PrivitecApplication
import ru.privitec.messenger.data.folders.ChatFolderRepository
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.data.premium.PremiumStatus
import ru.privitec.messenger.data.repository.MessengerRepository
import ru.privitec.messenger.ui.theme.AppearancePreferences
import java.util.Locale

/**
 * Collectors run in viewModelScope, so they stop when the ViewModel is cleared. The Application is
 * cast to PrivitecApplication to reach the shared repository, so construction throws
 * ClassCastException under any other application class.
 */
class MessengerViewModel(application: Application) : AndroidViewModel(application) {

    internal val repository      = (application as PrivitecApplication).repository
    /**
     * WhileSubscribed(5000) keeps the upstream running for 5 seconds after the last collector
     * leaves, so a short gap such as a configuration change does not restart the query. An empty
     * list is shown until the first emission.
     */
    val chats: StateFlow<List<ChatEntity>> =
        repository.getChats().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    val isSocketConnected  = repository.isSocketConnected
    /**
     * Starts as null, so null means both "not loaded yet" and "no user"; many actions below return
     * early on a null id.
     */
    val userProfile        = repository.getUserProfile()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    val allAccounts        = repository.allAccounts
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Internal rather than private so helper tasks in this module can set and clear the banner.
     */
    internal val _inAppNotification = MutableStateFlow<MessengerRepository.InAppNotification?>(null)
    val inAppNotification: StateFlow<MessengerRepository.InAppNotification?> = _inAppNotification.asStateFlow()

    /**
     * Holds the fetched stories after the locally seen set has been applied, for the account
     * recorded in storiesAccountId.
     */
    private val _stories = MutableStateFlow<List<PrivitecApiClient.PrivitecStory>>(emptyList())
    val stories = _stories.asStateFlow()
    internal val folderRepository = ChatFolderRepository(application, repository.apiClient)
    val chatFolders        = folderRepository.folders
    val premiumClient      = PremiumClient(application)
    internal val _premium   = MutableStateFlow(PremiumStatus())
    val premium            = _premium.asStateFlow()
    val socketService: PrivitecSocketService = repository.socketService
    /**
     * Account whose stories _stories currently holds. refreshStories compares it with the current
     * id to drop another account's list and to decide whether new stories should be announced.
     */
    private var storiesAccountId: String? = null
    private var storyUploadJob: Job? = null
    /**
     * Filled by publishStory's callback so cancelStoryUpload can abort the network call as well as
     * the coroutine.
     */
    private var storyUploadCall: Call? = null
    private var storyPreloadJob: Job? = null
    /**
     * Progress snapshot for a story upload. The default instance (active = false) means idle, and
     * publishStory refuses to start while active is true.
     */
    data class StoryUpload(
        val active: Boolean = false,
        val label: String = "",
        val percent: Int = 0,
        val bytes: Long = 0L,
        val total: Long = 0L
    )

    // ── Incoming Call ──────────────────────────────────────────────────────
    internal val _incomingCall = MutableStateFlow<IncomingCallData?>(null)
    val incomingCall = _incomingCall.asStateFlow()

    // ── Typing indicator ───────────────────────────────────────────────────
    internal val _isInterlocutorTyping = MutableStateFlow(false)
    val isInterlocutorTyping = _isInterlocutorTyping.asStateFlow()
    /**
     * Keeps the pending reset so each new typing event cancels and restarts the timer.
     */
    private var typingResetJob: Job? = null

    init {
        viewModelScope.launch {
            // distinctUntilChanged with collectLatest reruns this block only when the id really
            // changes, and a new id cancels the child coroutines launched for the previous one.
            FirstUserIdFlow(userProfile).distinctUntilChanged().collectLatest { userId ->
                launch(Dispatchers.IO) { PremiumUidCollector<String?>(this@MessengerViewModel, this).emit(userId) }
                if (userId?.isNotBlank() == true) {
                    // Runs only for a non-blank id and passes the profile value current at that
                    // moment.
                    launch { UserProfileCollector(this@MessengerViewModel).emit(userProfile.value) }
                }
            }
        }

        // Runs on Dispatchers.IO; folder sync is relaunched for every distinct id, including null.
        viewModelScope.launch(Dispatchers.IO) {
            SecondUserIdFlow(userProfile)
                .distinctUntilChanged()
                .collectLatest { userId ->
                    launch { FolderSyncCollector(this@MessengerViewModel).emit(userId) }
                    if (userId != null) {
                        // runCatching keeps a push-token sync failure from cancelling this
                        // collector.
                        runCatching { FcmSetup.syncCurrentToken(getApplication(), userId) }
                    }
                }
        }
        viewModelScope.launch {
            // collectLatest cancels handling of a notification as soon as a newer one arrives.
            repository.getInAppNotifications().collectLatest { notification ->
                InAppNotificationHandler(this@MessengerViewModel).emit(notification)
            }
        }

        // Connect WebSocket whenever we have a logged-in user
        viewModelScope.launch {
            // Plain collect without distinctUntilChanged, so every profile emission with an id
            // calls connectSocket again, even for the same user.
            userProfile.collect { user ->
                if (user?.id != null) {
                    repository.connectSocket(user.id)
                }
                UserFlowCollector(this@MessengerViewModel, viewModelScope).emit(user)
            }
        }

        // Присутствие текущего пользователя
        viewModelScope.launch {
            // Each profile emission with an id launches a child that first reports foreground
            // presence from AppForeground.isForeground and then sends an online ping.
            userProfile.collect { user ->
                if (user?.id != null) {
                    launch {
                        repository.setForegroundPresence(AppForeground.isForeground)
                        repository.sendOnlinePing()
                    }
                }
            }
        }

        // Слушаем событие typing из сокета
        socketService.setOnTypingListener { chatId, userId ->
            val curChatId = _selectedChatId.value
            // Events for other chats and our own echoed events are ignored. Example: selected chat
            // "c1", me "u1": ("c1", "u2") shows the indicator, while ("c2", "u2") and ("c1", "u1")
            // do not.
            val myId = userProfile.value?.id
            if (chatId == curChatId && userId != myId) {
                _isInterlocutorTyping.value = true
                // Cancelling the previous reset keeps the indicator on while events keep arriving.
                typingResetJob?.cancel()
                typingResetJob = viewModelScope.launch { TypingResetTask(this@MessengerViewModel).run() }
            }
        }

        // Слушаем входящие звонки
        socketService.setOnIncomingCallListener { json ->
            val from = json.optString("from").ifEmpty { json.optString("callerId") }
            // The caller id is taken from "from" and falls back to "callerId" when that is empty;
            // the other fields use the defaults shown when their keys are absent.
            val name = json.optString("callerName", "Собеседник")
            val avatar = json.optString("callerAvatar", "")
            val callType = json.optString("type", "audio")
            val sessionId = json.optString("sessionId", "")
            // Without any caller id the event is dropped and no call is shown.
            if (from.isNotEmpty()) {
                _incomingCall.value = IncomingCallData(from, name, avatar, callType, sessionId)
            }
        }
    }

    /**
     * Does nothing without a logged-in profile id; the save runs on the IO dispatcher.
     */
    fun saveChatFolder(id: String?, name: String, ids: List<String>) {
        val uid = userProfile.value?.id ?: return
        viewModelScope.launch(Dispatchers.IO) { folderRepository.save(uid, id, name, ids) }
    }

    fun deleteChatFolder(id: String) {
        val uid = userProfile.value?.id ?: return
        // Same guard as saveChatFolder: no profile id means no delete.
        viewModelScope.launch(Dispatchers.IO) { folderRepository.delete(uid, id) }
    }

    /**
     * With reject = false the call is only cleared locally and the caller receives no response.
     */
    fun dismissIncomingCall(reject: Boolean = true) {
        val call = _incomingCall.value
        if (call != null && reject) {
            socketService.respondToCall(call.callerId, "rejected")
        }
        _incomingCall.value = null
    }

    /**
     * Returns the pending call captured before clearing, so the caller can open the call screen;
     * returns null and sends nothing when no call is pending.
     */
    fun acceptIncomingCall(): IncomingCallData? {
        val call = _incomingCall.value
        if (call != null) {
            socketService.respondToCall(call.callerId, "accepted")
        }
        _incomingCall.value = null
        return call
    }

    // ── Search & Selection ─────────────────────────────────────────────────
    private val _searchQuery = MutableStateFlow("")
    val searchQuery = _searchQuery.asStateFlow()

    /**
     * Typing "abc" quickly triggers one search after 200 ms of quiet. Repeated equal queries are
     * skipped, and transformLatest cancels a search still running when a newer query arrives. A
     * blank query yields an empty list without searching.
     */
    val searchResults: StateFlow<List<ChatEntity>> =
        _searchQuery
            .debounce(200)
            .distinctUntilChanged()
            .transformLatest { query ->
                if (query.isBlank()) emit(emptyList())
                else ChatSearchTask(this@MessengerViewModel)(this, query)
            }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    fun onSearchQueryChanged(query: String) { _searchQuery.value = query }

    /**
     * Only makes sure the chat exists; it does not select it.
     */
    fun startChatWith(chat: ChatEntity) {
        viewModelScope.launch { repository.ensureChatExists(chat) }
    }

    /**
     * Read by nearly every chat action and by the typing listener; null means no chat is open.
     */
    internal val _selectedChatId = MutableStateFlow<String?>(null)
    val selectedChatId = _selectedChatId.asStateFlow()

    internal val _activeChat = MutableStateFlow<ChatEntity?>(null)
    val activeChat = _activeChat.asStateFlow()

    internal val _messages = MutableStateFlow<List<MessageEntity>>(emptyList())
    val messages = _messages.asStateFlow()

    /** Текущее закреплённое сообщение выбранного чата (или null). */
    val pinnedMessage: StateFlow<MessageEntity?> =
        _selectedChatId.transformLatest { chatId ->
            PinnedMessageTask(this@MessengerViewModel)(this, chatId)
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    private val _storyUpload = MutableStateFlow(StoryUpload())
    val storyUpload = _storyUpload.asStateFlow()

    // Профиль может быть ещё не загружен — тогда читаем его из базы, без аккаунта берём запасной id
    private suspend fun myIdOrDefault(): String =
        userProfile.value?.id ?: repository.getUserProfile().first()?.id ?: MessengerRepository.DEFAULT_USER_ID

    /**
     * The previous chat's job is cancelled first so only one message stream writes _messages.
     * Everything below runs as children of messageCollectionJob, so cancelling it here or in
     * clearSelectedChat stops read-marking, details, sync and the feed together.
     */
    fun selectChat(chatId: String) {
        _selectedChatId.value = chatId
        messageCollectionJob?.cancel()
        messageCollectionJob = viewModelScope.launch {
            // 1. Помечаем чат прочитанным
            repository.markChatAsRead(chatId)
            val myId = myIdOrDefault()
            launch { ObserveChatTask(this@MessengerViewModel, chatId, myId).run() }
            // 2. Детали чата (имя/аватар/участники группы) — не блокируем сообщения, грузим параллельно
            launch {
                // Catching every exception keeps a details failure from propagating to the parent
                // job and stopping the message feed.
                try {
                    // A null details result ends only this child, leaving _activeChat unchanged.
                    val details = repository.apiClient.getChatDetails(chatId) ?: return@launch
                    val dbChat = repository.getChat(chatId)
                    val updatedChat = when {
                        details.isGroup -> {
                            // У группы сохраняем локальное имя
                            dbChat ?: ChatEntity(id = details.id, name = details.name)
                        }
                        // Для личного чата имя и аватар берём у собеседника
                        details.participants.isNotEmpty() -> {
                            // The peer is the first participant whose id differs from mine. If all
                            // ids equal mine and there are at least two entries, the first is
                            // used. Example: [me, me] gives me; [me] alone gives null and keeps
                            // dbChat.
                            val other = details.participants.firstOrNull { it.id != myId }
                                ?: details.participants.takeIf { it.size >= 2 }?.first()
                            if (other != null) {
                                // Чат с самим собой показываем как «Избранные сообщения»
                                val isSavedMessage =
                                    details.participants.size >= 2 &&
                                    details.participants.all { it.id == other.id } &&
                                    details.participants[0].id == details.participants[1].id &&
                                    details.participants[0].id == myId
                                // An existing row keeps its other fields. The avatar falls back to
                                // the stored one when the peer's avatar is empty; a new row takes
                                // the peer's avatar as is.
                                dbChat?.copy(
                                    name = if (isSavedMessage) "Избранные сообщения" else other.name,
                                    avatarUrl = if (isSavedMessage) "https://ui-avatars.com/api/?name=F&background=1A1A1A&color=fff&rounded=true&bold=true" else other.avatarUrl.ifEmpty { dbChat.avatarUrl }
                                ) ?: ChatEntity(
                                    id = details.id,
                                    name = if (isSavedMessage) "Избранные сообщения" else other.name,
                                    avatarUrl = if (isSavedMessage) "https://ui-avatars.com/api/?name=F&background=1A1A1A&color=fff&rounded=true&bold=true" else other.avatarUrl
                                )
                            } else dbChat
                        }
                        else -> dbChat
                    }
                    // Writes the merged chat back so the chat list shows the same name and avatar.
                    updatedChat?.let { repository.ensureChatExists(it) }
                    _activeChat.value = updatedChat ?: dbChat
                } catch (_: Exception) {}
            }
            // 3. Синхронизация сообщений с сервером — параллельно
            launch { ChatSyncTask(this@MessengerViewModel, chatId, myId).run() }
            // 4. Лента сообщений
            repository.getMessages(chatId)
                .collect(MessagesCollector(this@MessengerViewModel))
        }
    }

    /**
     * Owns the open chat's coroutine tree and is null when no chat is open.
     */
    private var messageCollectionJob: Job? = null

    /**
     * Cancels before clearing state, so the feed cannot refill _messages after the reset.
     */
    fun clearSelectedChat() {
        messageCollectionJob?.cancel()
        messageCollectionJob = null
        _selectedChatId.value = null
        _activeChat.value = null
        _messages.value = emptyList()
    }

    // ── Actions ────────────────────────────────────────────────────────────
    fun sendMessage(text: String, replyToId: Long? = null, replyToText: String? = null, replyToSender: String? = null) {
        val chatId = _selectedChatId.value ?: return
        if (text.isBlank()) return
        // Sender name falls back to "Пользователь" when the profile or its name is missing.
        val me = userProfile.value?.name ?: "Пользователь"
        // Lowercased with the default locale so the stem checks below ignore case.
        val lowerText = text.lowercase(Locale.getDefault())
        val supportId = "93a6981e-6b95-43d6-8004-30691ffa2f37"
        // When the chat has this fixed id and the text contains any listed stem, a support test
        // call is scheduled 2500 ms later; the message is still sent in either case.
        if (chatId == supportId && (
                lowerText.contains("звон") ||
                lowerText.contains("связ") ||
                lowerText.contains("набер") ||
                lowerText.contains("тест") ||
                lowerText.contains("провер") ||
                lowerText.contains("алло")
            )
        ) {
            triggerSupportTestCall(2500)
        }
        viewModelScope.launch {
            // Sends the trimmed text; the blank check above already rejects whitespace-only input.
            repository.sendMessage(chatId, text.trim(), me, replyToId, replyToText, replyToSender)
        }
    }

    /**
     * Each call sends one socket event; nothing is sent while no chat is selected.
     */
    fun sendTyping() {
        val chatId = _selectedChatId.value ?: return
        socketService.sendTyping(chatId)
    }

    fun deleteMessage(messageId: Long, forEveryone: Boolean) {
        val chatId = _selectedChatId.value ?: return
        viewModelScope.launch { repository.deleteMessage(messageId, forEveryone, chatId) }
    }

    fun editMessage(messageId: Long, newText: String) {
        val chatId = _selectedChatId.value ?: return
        // Blank edits are rejected and the new text is trimmed.
        if (newText.isBlank()) return
        viewModelScope.launch { repository.editMessage(messageId, newText.trim(), chatId) }
    }

    fun pinMessage(messageId: Long, isPin: Boolean) {
        val chatId = _selectedChatId.value ?: return
        viewModelScope.launch { repository.pinMessage(messageId, chatId, isPin) }
    }

    /**
     * Needs no selected chat because the target is passed in; the sender name falls back like
     * sendMessage.
     */
    fun forwardMessage(message: MessageEntity, targetChatId: String) {
        val me = userProfile.value?.name ?: "Пользователь"
        viewModelScope.launch { repository.forwardMessage(message, targetChatId, me) }
    }

    fun sendStreakInvite() {
        val chatId = _selectedChatId.value ?: return
        viewModelScope.launch { repository.sendStreakInvite(chatId) }
    }

    fun acceptStreak() {
        val chatId = _selectedChatId.value ?: return
        viewModelScope.launch { repository.acceptStreak(chatId) }
    }

    fun sendStickerMessage(stickerUrl: String, stickerName: String = "Стикер") {
        val chatId = _selectedChatId.value ?: return
        // A sticker is sent as a media message of type "STICKER" with an empty caption.
        viewModelScope.launch { repository.sendMediaMessage(chatId, stickerUrl, "STICKER", "", stickerName) }
    }

    fun sendMediaMessage(
        mediaUrl: String,
        mediaType: String,
        caption: String = "",
        fileName: String? = null,
        fileSize: String? = null
    ) {
        val chatId = _selectedChatId.value ?: return
        viewModelScope.launch { repository.sendMediaMessage(chatId, mediaUrl, mediaType, caption, fileName, fileSize) }
    }

    fun persistDownloadManagerId(messageId: Long, downloadId: Long?) {
        viewModelScope.launch { repository.persistDownloadManagerId(messageId, downloadId) }
    }

    fun persistDownloadedFile(messageId: Long, localUri: String) {
        viewModelScope.launch { repository.persistDownloadedFile(messageId, localUri) }
    }

    /**
     * Delegates directly on the caller's thread without launching a coroutine.
     */
    fun cancelMediaUpload(messageId: Long) = repository.cancelMediaUpload(messageId)

    /**
     * Example: old ids [a, b] and fresh [a, b, c], where c belongs to another user. A banner names
     * c's author, seen flags are applied, and the poster preload restarts because the id lists
     * differ.
     */
    suspend fun refreshStories() {
        val me = userProfile.value?.id ?: return
        // After an account switch the previous account's stories are cleared at once.
        if (storiesAccountId != null && storiesAccountId != me) _stories.value = emptyList()
        // oldRaw is empty on first load or after a switch, so no "new story" banner appears then.
        val oldRaw = if (storiesAccountId == me) _stories.value else emptyList()
        // A null result leaves the current list untouched.
        val fresh = repository.getStories(me) ?: return
        if (oldRaw.isNotEmpty()) {
            val known = oldRaw.mapTo(HashSet()) { it.id }
            // Only the first new story from another user is announced; my own stories never are.
            val added = fresh.firstOrNull { it.id !in known && it.userId != me }
            if (added != null) {
                val note = MessengerRepository.InAppNotification(
                    chatId = null,
                    title = added.name,
                    text = "опубликовал(а) новую историю"
                )
                _inAppNotification.value = note
                viewModelScope.launch { ClearInAppNotificationTask(this@MessengerViewModel, note).run() }
            }
        }
        storiesAccountId = me
        // Локально отмеченные просмотренные истории
        val seen = getApplication<Application>()
            .getSharedPreferences("story_views", 0)
            .getStringSet("seen_$me", emptySet()) ?: emptySet()
        // The locally stored seen set overrides the server's viewed flag, so a story marked here
        // stays viewed.
        _stories.value = fresh.map { story ->
            if (story.id in seen) story.copy(viewed = true) else story
        }
        val oldIds = oldRaw.map { it.id }
        val newIds = fresh.map { it.id }
        // The comparison is order-sensitive, so the preload restarts whenever the ids or their
        // order change.
        if (newIds != oldIds) {
            storyPreloadJob?.cancel()
            storyPreloadJob = viewModelScope.launch(Dispatchers.IO) { StoryPosterLoadTask(fresh, this@MessengerViewModel).run() }
        }
    }

    /**
     * Cancelling the job makes publishStory's finally block reset the progress state and report
     * the result.
     */
    fun cancelStoryUpload() {
        storyUploadCall?.cancel()
        storyUploadJob?.cancel()
    }

    fun publishStory(
        source: String,
        mediaType: String = "IMAGE",
        caption: String = "",
        musicSource: String? = null,
        musicStartMs: Long = 0L,
        musicDurationMs: Long = 10000L,
        audience: String = "CONTACTS",
        audienceIds: List<String> = emptyList(),
        onResult: (Boolean) -> Unit = {}
    ) {
        // Without a profile id the result is false and nothing starts.
        val me = userProfile.value?.id ?: run {
            onResult(false); return
        }
        // Only one upload runs at a time; a second request is reported as failed.
        if (_storyUpload.value.active) {
            onResult(false); return
        }
        // Set synchronously before launching, so a second call made right after this one is
        // already rejected.
        _storyUpload.value = StoryUpload(active = true, label = "Подготовка")
        storyUploadJob = viewModelScope.launch {
            var ok = false
            try {
                // Each progress step replaces the whole StoryUpload snapshot, and the second
                // callback stores the Call for cancellation.
                ok = repository.publishStory(
                    me, source, mediaType, caption, musicSource, musicStartMs, musicDurationMs,
                    audience, audienceIds,
                    { step, percent, bytes, total ->
                        _storyUpload.value = StoryUpload(true, step, percent, bytes, total)
                    },
                    { call -> storyUploadCall = call }
                )
                // Refreshing before the finally block means the progress state is cleared only
                // after the list is updated.
                if (ok) refreshStories()
            } finally {
                storyUploadCall = null
                _storyUpload.value = StoryUpload()
                onResult(ok)
            }
        }
    }

    fun replyToStory(story: PrivitecApiClient.PrivitecStory, text: String, onResult: (Boolean) -> Unit) {
        // Blank text or a reply to my own story reports false at once without launching.
        if (text.isBlank() || userProfile.value?.id == story.userId) return onResult(false)
        viewModelScope.launch { ReplyToStoryAction(onResult, this@MessengerViewModel, story, text).run() }
    }

    /**
     * Updates local prefs and the in-memory list first, so the story shows as viewed immediately,
     * then tells the server and refreshes.
     */
    fun markStoryViewed(storyId: String) {
        val me = userProfile.value?.id ?: return
        val prefs = getApplication<Application>().getSharedPreferences("story_views", 0)
        // A new mutable copy of the stored set is edited and written back under the same
        // per-account key.
        val seen = prefs.getStringSet("seen_$me", emptySet()).orEmpty().toMutableSet()
        seen.add(storyId)
        prefs.edit().putStringSet("seen_$me", seen).apply()
        _stories.value = _stories.value.map { story ->
            if (story.id == storyId) story.copy(viewed = true) else story
        }
        viewModelScope.launch {
            repository.markStoryViewed(storyId, me)
            refreshStories()
        }
    }

    /**
     * On success the story is removed locally before the refresh; on failure the list is
     * unchanged.
     */
    fun deleteStory(storyId: String, onResult: (Boolean) -> Unit = {}) {
        val me = userProfile.value?.id ?: return onResult(false)
        viewModelScope.launch {
            val ok = repository.deleteStory(storyId, me)
            if (ok) {
                _stories.value = _stories.value.filterNot { it.id == storyId }
                refreshStories()
            }
            onResult(ok)
        }
    }

    fun logout(onResult: (Boolean) -> Unit = {}) {
        viewModelScope.launch {
            // Any exception from logout counts as failure, which shows a toast and reports false.
            val ok = runCatching {
                repository.logout()
            }.isSuccess
            if (!ok) {
                Toast.makeText(
                    getApplication(),
                    "Не удалось завершить сеанс. Проверьте соединение и повторите.",
                    Toast.LENGTH_LONG
                ).show()
            }
            onResult(ok)
        }
    }

    fun dismissInAppNotification() {
        _inAppNotification.value = null
    }

    /**
     * Fire-and-forget; no result is returned to the caller.
     */
    fun addSecondAccount(name: String, username: String, phone: String) {
        viewModelScope.launch {
            repository.addSecondAccount(name, username, phone)
        }
    }

    fun switchAccount(userId: String) {
        viewModelScope.launch {
            repository.switchAccount(userId)
        }
    }

    /**
     * Сохраняет профиль пользователя.
     */
    fun updateProfile(
        name: String,
        phone: String = "",
        username: String,
        bio: String,
        status: String = "Доступен",
        avatarUrl: String? = null,
        onSaved: () -> Unit = {}
    ) {
        viewModelScope.launch {
            try {
                // Without a loaded profile, the default UserEntity is used as the base.
                val current = userProfile.value ?: UserEntity()
                // The username gets a single leading @: "bob" becomes "@bob", and "@bob" is
                // unchanged.
                val updated = current.copy(
                    name = name,
                    phone = phone,
                    username = if (username.startsWith("@")) username else "@$username",
                    bio = bio,
                    status = status,
                    avatarUrl = avatarUrl ?: current.avatarUrl,
                )
                repository.saveUserProfile(updated)
                onSaved()
            } catch (e: Exception) {
                Toast.makeText(getApplication(), e.message ?: "Не удалось сохранить профиль", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The default delay is 1500 ms; sendMessage passes 2500 ms.
     */
    fun triggerSupportTestCall(delayMs: Long = 1500L) {
        viewModelScope.launch { SupportTestCallTask(delayMs, this@MessengerViewModel).run() }
    }

    suspend fun refreshPremium() {
        val userId = userProfile.value?.id ?: return
        val nextStatus = premiumClient.status(userId)
        // If the account changed while the status request was running, the result is discarded.
        if (userProfile.value?.id != userId) return
        // Only a change of the active flag counts; an appearance-only change does not trigger a
        // resync.
        val changed = _premium.value.active != nextStatus.active
        _premium.value = nextStatus
        // Global appearance settings follow the latest status even when active did not change.
        AppearancePreferences.premium = nextStatus.active
        AppearancePreferences.style = nextStatus.appearance
        repository.apiClient.setPremiumAccount(
            uid = userId,
            active = nextStatus.active
        )
        // When premium flips, the open chat's messages are synced again for this user.
        if (changed) {
            selectedChatId.value?.let { repository.syncMessagesForChat(it, userId) }
        }
    }

    /**
     * Обновляет премиум-статус, не пробрасывая ошибки.
     */
    fun refreshPremiumAsync() {
        viewModelScope.launch {
            // runCatching swallows any failure, so callers get no error.
            runCatching { refreshPremium() }
        }
    }

    fun verifyLogin(login: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = repository.verifyLogin(login)
            onResult(ok)
        }
    }

    fun updatePassword(login: String, newPass: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            onResult(repository.updatePasswordByLogin(login, newPass))
        }
    }

    suspend fun acceptSecureAuth(result: JSONObject) {
        repository.acceptSecureAuth(result)
    }

    fun register(
        username: String,
        name: String,
        phone: String,
        pass: String,
        onResult: (success: Boolean, error: String) -> Unit
    ) {
        viewModelScope.launch {
            val result = repository.register(username, name, phone, pass)
            // A null error message is passed on as an empty string.
            onResult(result.success, result.errorMessage.orEmpty())
        }
    }

    /**
     * Вход по логину или телефону.
     */
    fun login(
        loginOrPhone: String,
        pass: String,
        onResult: (success: Boolean, error: String) -> Unit
    ) {
        viewModelScope.launch {
            val result = repository.login(loginOrPhone, pass)
            // The error is normalized the same way as in register.
            onResult(result.success, result.errorMessage.orEmpty())
        }
    }

    /** Поставить/снять реакцию на сообщение. */
    fun setReaction(messageId: Long, reaction: String?) {
        viewModelScope.launch { repository.setReaction(messageId, reaction) }
    }

    fun editCaption(messageId: Long, newCaption: String) {
        viewModelScope.launch { repository.editCaption(messageId, newCaption) }
    }

    suspend fun getSharedMediaMessages(chatId: String): List<MessageEntity> =
        repository.getAllMessagesForChat(chatId)

    /**
     * Синхронизирует облачные данные и передаёт результат числом.
     */
    fun syncAllCloudData(onResult: (Int) -> Unit) {
        viewModelScope.launch {
            // The count from the repository is passed straight to the callback.
            val loaded = repository.syncAllCloudData()
            onResult(loaded)
        }
    }

    /** Создание группы. */
    fun createGroup(name: String, memberIds: List<String>, onCreated: (ChatEntity?, String?) -> Unit) {
        // The task receives the callback and reports the created chat or an error through it.
        viewModelScope.launch { CreateGroupTask(this@MessengerViewModel, name, memberIds, onCreated).run() }
    }

    /** Открыть/создать чат «Избранные сообщения». */
    fun openSavedMessages(onOpened: (ChatEntity) -> Unit) {
        viewModelScope.launch {
            // Uses the loaded profile, then the stored profile, then the default id, so the chat
            // opens even before login completes.
            val me = myIdOrDefault()
            val chat = repository.getOrCreateSavedMessagesChat(me)
            onOpened(chat)
        }
    }

}
