package ru.privitec.messenger.data.repository

import android.content.Context
import android.util.Log
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.data.security.AuthSessionStore

class MessengerRepository(
    private val context: Context? = null,
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val userDao: UserDao,
    private val socketService: PrivitecSocketService,
    private val apiClient: PrivitecApiClient
) {

    suspend fun syncMessagesForChat(chatId: String, myUserId: String) {
        val prefs = context?.getSharedPreferences("history_reset", Context.MODE_PRIVATE)
        // Keyed by user and chat, so each account tracks resets per chat separately.
        val resetMark = "$myUserId:$chatId"
        try {
            val messages = apiClient.fetchMessages(chatId, myUserId)
            val appliedReset = prefs?.getLong(resetMark, 0L) ?: 0L
            // maxOf keeps the stored mark from moving backwards when the server reports an older
            // reset.
            val effectiveReset = maxOf(appliedReset, apiClient.historyReset(chatId, myUserId))
            if (effectiveReset > appliedReset) {
                messageDao.applyServerHistoryReset(chatId, myUserId, effectiveReset)
                chatDao.applyHistoryResetPreview(chatId, myUserId, effectiveReset)
                // Saved only after both DAO calls succeed; if either throws, the mark stays old
                // and the reset is retried next sync.
                prefs?.edit()?.putLong(resetMark, effectiveReset)?.apply()
            }
            // Use the archive when the server returned nothing, the fetch failed and no reset applies
            val nonEmptyFallback = if (
                messages.isEmpty() &&
                !apiClient.historyFetchSucceeded(chatId, myUserId) &&
                effectiveReset == 0L
            ) {
                apiClient.fetchMessagesFromArchive(chatId, myUserId)
            } else {
                messages
            }
            insertServerMessagesDeduplicated(chatId, myUserId, nonEmptyFallback)
        } catch (e: Exception) {
            Log.w("MessengerRepo", "Ошибка синхронизации истории")
            val appliedReset = prefs?.getLong(resetMark, 0L) ?: 0L
            // Once any reset has been applied, the archive is skipped so that cleared history is
            // not restored.
            if (appliedReset != 0L) return
            // An archive failure here is swallowed, so this path never rethrows.
            runCatching {
                val archived = apiClient.fetchMessagesFromArchive(chatId, myUserId)
                insertServerMessagesDeduplicated(chatId, myUserId, archived)
            }
        }
    }

    suspend fun createGroup(name: String, memberIds: List<String>): ChatEntity? {
        val myId = userDao.getUserProfile()?.id
            ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val token = context?.let { AuthSessionStore(it).read(myId) }
        val group = apiClient.createGroup(name, myId, memberIds, token)
            ?: return null
        chatDao.insertChat(group)
        socketService.joinChat(group.id)
        return group
    }

}
