package ru.privitec.messenger.data.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import okhttp3.Call
import ru.privitec.messenger.data.local.PrivitecDatabase
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.service.PrivitecPushService
import ru.privitec.messenger.ui.theme.AppearancePreferences

class MessengerRepository(private val database: PrivitecDatabase, private val context: Context? = null) {
    private val chatDao: ChatDao = database.chatDao()
    private val messageDao: MessageDao = database.messageDao()
    private val userDao: UserDao = database.userDao()
    private val scope = CoroutineScope(Dispatchers.IO)
    private val mediaUploadJobs = ConcurrentHashMap<Long, Job>()
    private val mediaUploadCalls = ConcurrentHashMap<Long, Call>()

    val socketService = PrivitecSocketService()
    val apiClient = PrivitecApiClient(context)
    private var heartbeatJob: Job? = null
    
    val isSocketConnected: StateFlow<Boolean> = socketService.isConnected
    val allAccounts: Flow<List<UserEntity>> = userDao.getAllAccountsFlow().map { accounts ->
        accounts.filterNot { isLegacyUser(it) }
    }

    private val inAppNotifications = MutableSharedFlow<InAppNotification>(extraBufferCapacity = 8)
    private val notifiedMessages = ConcurrentHashMap<String, Long>()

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
        // putIfAbsent keeps the first timestamp, so a repeated key is dropped and does not extend
        // its own lifetime.
        if (notifiedMessages.putIfAbsent(dedupeKey, now) != null) return
        // Forget dedupe keys older than two minutes
        notifiedMessages.entries.removeAll { now - it.value > 120_000 }

        // STARTED means the app is visible. In that case a system notification is never shown,
        // even when banners are off.
        val isForeground = ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        val settings = AppearancePreferences
        val previewText = if (settings.bool("notification_preview")) text else "Новое сообщение"
        if (isForeground) {
            if (settings.bool("in_app_banners")) {
                // With no collector the banner is simply dropped. Beyond 8 buffered items, tryEmit
                // fails without suspending.
                inAppNotifications.tryEmit(InAppNotification(chatId = chatId, title = title, text = previewText))
            }
            return
        }

        if (settings.bool("system_notifications")) {
            // Without a context, system notifications are silently skipped.
            context?.let {
                PrivitecPushService.showIncomingMessageNotification(
                    context = it,
                    chatId = chatId,
                    title = title,
                    text = previewText,
                    avatarLocalPath = avatar,
                )
            }
        }
    }

    fun getInAppNotifications() = inAppNotifications

    companion object {
        const val DEFAULT_USER_ID = "93a6981e-6b95-43d6-8004-30691ffa2f37"
        const val DEMO_USER_2_ID = "user_account_second_id"
        private const val TAG = "MessengerRepo"
    }

    init {
        // Runs in the background so construction never waits on database access.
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
                if (user.isActive) {
                    userDao.saveUserProfile(user.copy(isActive = false))
                }
            }
            val nonLegacyUsers = users.filter { !isLegacyUser(it) }
            // Activates the first non-legacy account in DAO order, only when none is active.
            if (nonLegacyUsers.isNotEmpty() && nonLegacyUsers.none { it.isActive }) {
                userDao.saveUserProfile(nonLegacyUsers.first().copy(isActive = true))
            }
            // Runs after the flag updates, so the backup reads the corrected accounts.
            backupAccounts()
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка проверки устаревших аккаунтов: ${e.message}")
        }
    }

    private fun backupAccounts() {
        context?.let {
            scope.launch {
                AccountRepository(it).backupAccountsToFile(userDao.getAllAccounts())
            }
        }
    }

}
