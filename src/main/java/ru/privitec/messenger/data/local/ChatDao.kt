/*
 * Room access to the chats table, which can hold one row per chat for each owning account. List
 * and search queries return Flows, which Room re-runs when the table changes, or one-shot lists,
 * and all of them hide rows with an empty lastMessage and share one ordering. Several writes come
 * in two forms: one matching chatId alone, which changes every account's row of that chat, and a
 * ForAccount form that also matches ownerUserId.
 */
package ru.privitec.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow

/**
 * Room implements the queries, and touchChatWithMessage, the only method with a body, is built
 * from them.
 */
@Dao
interface ChatDao {

    /**
     * Chats with a non-empty time come first, then the newest updatedAt; time is compared as text,
     * and chatId settles the remaining ties. Example: a row with time '' and updatedAt 900 sorts
     * after a row with time set and updatedAt 100.
     */
    @Query("SELECT * FROM chats WHERE lastMessage != '' ORDER BY " +
            "CASE WHEN time != '' THEN 0 ELSE 1 END, " +
            "updatedAt DESC, time DESC, chatId DESC")
    fun getAllChatsFlow(): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats WHERE ownerUserId = :accountUserId AND lastMessage != '' ORDER BY " +
            "CASE WHEN time != '' THEN 0 ELSE 1 END, " +
            "updatedAt DESC, time DESC, chatId DESC")
    fun getChatsForAccountFlow(accountUserId: String): Flow<List<ChatEntity>>

    /**
     * The query goes into the LIKE patterns unchanged, so % and _ in it act as wildcards and an
     * empty query matches every chat; SQLite's LIKE ignores case only for ASCII letters.
     */
    @Query("SELECT * FROM chats WHERE (name LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%') " +
            "AND lastMessage != '' ORDER BY " +
            "CASE WHEN time != '' THEN 0 ELSE 1 END, " +
            "updatedAt DESC, time DESC, chatId DESC")
    fun searchChatsFlow(query: String): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats WHERE ownerUserId = :accountUserId " +
            "AND (name LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%') " +
            "AND lastMessage != '' ORDER BY " +
            "CASE WHEN time != '' THEN 0 ELSE 1 END, " +
            "updatedAt DESC, time DESC, chatId DESC")
    fun searchChatsFlow(accountUserId: String, query: String): Flow<List<ChatEntity>>

    @Query("SELECT * FROM chats WHERE (name LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%') " +
            "AND lastMessage != '' ORDER BY " +
            "CASE WHEN time != '' THEN 0 ELSE 1 END, " +
            "updatedAt DESC, time DESC, chatId DESC")
    suspend fun searchChatsList(query: String): List<ChatEntity>

    @Query("SELECT * FROM chats WHERE ownerUserId = :accountUserId " +
            "AND (name LIKE '%' || :query || '%' OR username LIKE '%' || :query || '%') " +
            "AND lastMessage != '' ORDER BY " +
            "CASE WHEN time != '' THEN 0 ELSE 1 END, " +
            "updatedAt DESC, time DESC, chatId DESC")
    suspend fun searchChatsList(accountUserId: String, query: String): List<ChatEntity>

    /**
     * With no owner filter and no ORDER BY, this returns any one account's row for chatId, or null
     * if there is none.
     */
    @Query("SELECT * FROM chats WHERE chatId = :chatId LIMIT 1")
    suspend fun getChatById(chatId: String): ChatEntity?

    @Query("SELECT * FROM chats WHERE chatId = :chatId AND ownerUserId = :accountUserId LIMIT 1")
    suspend fun getChatByIdAndAccount(chatId: String, accountUserId: String): ChatEntity?

    @Query("SELECT * FROM chats WHERE chatId = :chatId AND ownerUserId = :uid LIMIT 1")
    fun observeChat(chatId: String, uid: String): Flow<ChatEntity?>

    /**
     * Blanks the preview only when updatedAt is at or before cutoff, so a message stored later
     * keeps its preview. Example: cutoff 1000 clears a row with updatedAt 900 and leaves one with
     * 1200. A cleared row then fails the lastMessage filter and leaves every list.
     */
    @Query("""
        UPDATE chats
        SET lastMessage = '',
            time = '',
            unreadCount = 0
        WHERE chatId = :chatId AND ownerUserId = :uid AND updatedAt <= :cutoff
    """)
    suspend fun applyHistoryResetPreview(chatId: String, uid: String, cutoff: Long)

    /**
     * REPLACE drops the row with the same key and writes the whole entity, so the stored values of
     * fields are not kept.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chat: ChatEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChats(chats: List<ChatEntity>)

    @Update
    suspend fun updateChat(chat: ChatEntity)

    /** Обновляет существующий чат новым сообщением или создаёт его, если чата ещё нет. */
    suspend fun touchChatWithMessage(
        chatId: String,
        accountUserId: String,
        name: String = "Собеседник",
        username: String = "",
        avatarUrl: String? = null,
        lastMessage: String,
        time: String,
        unreadDelta: Int = 0,
        updatedAt: Long = System.currentTimeMillis()
    ) {
        // Only this account's row is read, so other accounts' copies of the chat stay unchanged.
        val existing = getChatByIdAndAccount(chatId, accountUserId)
        if (existing != null) {
            // An existing row keeps its name, username and avatar, because those parameters only
            // fill a new chat. The count grows only for a positive delta: with 3 stored, a delta
            // of 2 gives 5, and 0 or -1 leaves 3.
            val updated = existing.copy(
                lastMessage = lastMessage,
                lastMessageTime = time,
                unreadCount = if (unreadDelta > 0) existing.unreadCount + unreadDelta else existing.unreadCount,
                updatedAt = updatedAt
            )
            updateChat(updated)
        } else {
            val newChat = ChatEntity(
                id = chatId,
                accountUserId = accountUserId,
                name = name,
                username = username,
                avatarUrl = avatarUrl,
                lastMessage = lastMessage,
                lastMessageTime = time,
                unreadCount = unreadDelta,
                updatedAt = updatedAt
            )
            insertChat(newChat)
        }
    }

    /**
     * No owner filter, so the preview is set on this chat's row under every account.
     */
    @Query("UPDATE chats SET lastMessage = :lastMessage, time = :time, updatedAt = :updatedAt WHERE chatId = :chatId")
    suspend fun updateLastMessage(chatId: String, lastMessage: String, time: String, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE chats SET lastMessage = :lastMessage, time = :time, updatedAt = :updatedAt " +
            "WHERE chatId = :chatId AND ownerUserId = :accountUserId")
    suspend fun updateLastMessageForAccount(chatId: String, accountUserId: String, lastMessage: String, time: String, updatedAt: Long = System.currentTimeMillis())

    /**
     * Adds exactly one and sets the preview in one statement. If the account has no row for the
     * chat, nothing is created, unlike in touchChatWithMessage.
     */
    @Query("UPDATE chats SET unreadCount = unreadCount + 1, lastMessage = :lastMessage, time = :time, updatedAt = :updatedAt " +
            "WHERE chatId = :chatId AND ownerUserId = :accountUserId")
    suspend fun incrementUnreadForAccount(chatId: String, accountUserId: String, lastMessage: String, time: String, updatedAt: Long = System.currentTimeMillis())

    @Query("UPDATE chats SET unreadCount = 0 WHERE chatId = :chatId")
    suspend fun resetUnreadCount(chatId: String)

    @Query("UPDATE chats SET unreadCount = 0 WHERE chatId = :chatId AND ownerUserId = :accountUserId")
    suspend fun resetUnreadCountForAccount(chatId: String, accountUserId: String)

    /**
     * Matches chatId alone, so every account's row of this chat gets the same streak values.
     */
    @Query("UPDATE chats SET streakDays = :days, streakActive = :active, streakMyCount = :myCount, streakTheirCount = :theirCount, lastStreakDate = :lastDate, " +
            "streakCountDate = :countDate WHERE chatId = :chatId")
    /**
     * Leaving out lastDate writes '' over the stored date. The counts are those of countDate: today
     * unless given.
     */
    suspend fun updateStreak(chatId: String, days: Int, active: Boolean, myCount: Int, theirCount: Int, lastDate: String = "", countDate: String = streakToday())

    @Query("UPDATE chats SET streakDays = :days, streakActive = :active, streakMyCount = :myCount, streakTheirCount = :theirCount, lastStreakDate = :lastDate, " +
            "streakCountDate = :countDate WHERE chatId = :chatId AND ownerUserId = :accountUserId")
    suspend fun updateStreakForAccount(chatId: String, accountUserId: String, days: Int, active: Boolean, myCount: Int, theirCount: Int, lastDate: String = "", countDate: String = streakToday())

    @Query("UPDATE chats SET isOnline = :isOnline, lastSeen = :lastSeen WHERE chatId = :chatId")
    suspend fun updateOnlineStatus(chatId: String, isOnline: Boolean, lastSeen: String)

    @Query("DELETE FROM chats WHERE ownerUserId = :accountUserId")
    suspend fun deleteChatsForAccount(accountUserId: String)

    @Query("DELETE FROM chats WHERE chatId = :chatId AND ownerUserId = :accountUserId")
    suspend fun deleteChatForAccount(chatId: String, accountUserId: String)

    /**
     * The count includes rows with an empty preview, which the list queries hide.
     */
    @Query("SELECT COUNT(*) FROM chats WHERE ownerUserId = :accountUserId")
    suspend fun getChatCountForAccount(accountUserId: String): Int

    @Query("SELECT COUNT(*) FROM chats")
    suspend fun getChatCount(): Int

    @Query("DELETE FROM chats WHERE chatId LIKE 'mock_%'")
    suspend fun clearMockChats()

    /** Deletes the account's other chats named «Избранное»; its own saved chat (saved_<id>) and every other chat stay. */
    @Query("DELETE FROM chats WHERE ownerUserId = :accountUserId AND name = 'Избранное' AND chatId != ('saved_' || :accountUserId)")
    suspend fun deleteDuplicateSavedChats(accountUserId: String)
}

/** Today as the streak dates are kept: yyyy-MM-dd in the device's time zone. */
internal fun streakToday(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
