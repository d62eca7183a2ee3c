/*
 * Room DAO for the messages table: flows re-emit a chat's ordered message list on each change,
 * suspend queries read once, and single-statement UPDATEs change one or a few columns of a row by
 * its id. Most list reads sort by createdAtMs, then by id. Pinning through setPinStatus first
 * clears every pin in the chat, so getPinnedMessageFlow sees at most one pin as long as pins are
 * set only that way. Uploads and downloads report progress through the transfer columns, keyed by
 * message id.
 */
package ru.privitec.messenger.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {
    /**
     * Ties on createdAtMs fall back to id, so rows with equal timestamps keep a stable order.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAtMs ASC, id ASC")
    fun getMessagesForChatFlow(chatId: String): Flow<List<MessageEntity>>

    /**
     * The extra accountUserId filter means that when two accounts on the device hold the same
     * chat, each sees only its own copies.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND accountUserId = :accountUserId ORDER BY createdAtMs ASC, id ASC")
    fun getMessagesForChatAndAccountFlow(chatId: String, accountUserId: String): Flow<List<MessageEntity>>

    /**
     * Rows stored under either id come back as one timeline, in the same order as the other reads.
     */
    @Query("SELECT * FROM messages WHERE (chatId = :chatId OR chatId = :otherId) ORDER BY createdAtMs ASC, id ASC")
    fun getMessagesForChatOrDirectFlow(chatId: String, otherId: String = ""): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE chatId = :chatId ORDER BY createdAtMs ASC, id ASC")
    suspend fun getAllMessagesForChat(chatId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE chatId = :chatId AND accountUserId = :accountUserId ORDER BY createdAtMs ASC, id ASC")
    suspend fun getExistingMessagesForChatAndAccount(chatId: String, accountUserId: String): List<MessageEntity>

    /**
     * Returns null when no row has that id.
     */
    @Query("SELECT * FROM messages WHERE id = :messageId")
    suspend fun getMessageById(messageId: Long): MessageEntity?

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deleteMessage(messageId: Long)

    /**
     * Only text changes, so status, reaction and media of the message stay as they were.
     */
    @Query("UPDATE messages SET text = :newText WHERE id = :messageId")
    suspend fun editMessage(messageId: Long, newText: String)

    /**
     * URL and byte counts are written in one statement, so a reader never sees the new URL with
     * stale progress.
     */
    @Query("UPDATE messages SET mediaUrl = :mediaUrl, transferBytes = :bytes, transferTotalBytes = :totalBytes WHERE id = :messageId")
    suspend fun updateMessageUploaded(messageId: Long, mediaUrl: String, bytes: Long, totalBytes: Long)

    @Query("UPDATE messages SET sha256Hash = :hash WHERE id = :messageId")
    suspend fun updateMessageHash(messageId: Long, hash: String)

    /**
     * With several rows sharing a hash, LIMIT 1 returns just one of them, in no guaranteed order.
     */
    @Query("SELECT * FROM messages WHERE sha256Hash = :hash LIMIT 1")
    suspend fun getMessageByHash(hash: String): MessageEntity?

    @Query("UPDATE messages SET isPinned = :isPinned WHERE id = :messageId")
    suspend fun updatePinStatus(messageId: Long, isPinned: Boolean)

    /**
     * Emits null when nothing in the chat is pinned; if several rows are pinned, LIMIT 1 picks one
     * of them.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND isPinned = 1 LIMIT 1")
    fun getPinnedMessageFlow(chatId: String): Flow<MessageEntity?>

    /**
     * Room runs the body in one transaction, so observers never see the moment between unpin and
     * pin; isPin false only clears the chat's pins.
     */
    @Transaction
    suspend fun setPinStatus(chatId: String, messageId: Long, isPin: Boolean) {
        unpinAllForChat(chatId)
        if (isPin) {
            updatePinStatus(messageId, true)
        }
    }

    @Query("UPDATE messages SET isPinned = 0 WHERE chatId = :chatId AND isPinned = 1")
    suspend fun unpinAllForChat(chatId: String)

    /**
     * Writes the caption into the same text column that editMessage changes.
     */
    @Query("UPDATE messages SET text = :caption WHERE id = :messageId")
    suspend fun updateMessageCaption(messageId: Long, caption: String)

    @Query("UPDATE messages SET localFileUri = :uri WHERE id = :messageId")
    suspend fun updateLocalFileUri(messageId: Long, uri: String)

    /**
     * Called repeatedly while a transfer runs; each call overwrites the previous progress.
     */
    @Query("UPDATE messages SET transferBytes = :bytes, transferTotalBytes = :totalBytes, transferSpeedBps = :speedBps WHERE id = :messageId")
    suspend fun updateMessageTransfer(messageId: Long, bytes: Long, totalBytes: Long, speedBps: Long)

    /**
     * The nullable id lets the column be set back to null.
     */
    @Query("UPDATE messages SET downloadManagerId = :downloadId WHERE id = :messageId")
    suspend fun updateDownloadManagerId(messageId: Long, downloadId: Long?)

    /**
     * Only outgoing rows change, and every one of them becomes READ whatever its earlier status.
     */
    @Query("UPDATE messages SET status = 'READ' WHERE chatId = :chatId AND isFromMe = 1")
    suspend fun markMyMessagesAsRead(chatId: String)

    /**
     * The incoming counterpart, for rows with isFromMe false.
     */
    @Query("UPDATE messages SET status = 'READ' WHERE chatId = :chatId AND isFromMe = 0")
    suspend fun markIncomingMessagesAsRead(chatId: String)

    // Deletes incoming messages older than the reset timestamp
    @Query("DELETE FROM messages WHERE chatId = :chatId AND isFromMe = 0 AND createdAtMs < :cutoff AND accountUserId = :uid")
    suspend fun applyServerHistoryReset(chatId: String, uid: String, cutoff: Long)

    /**
     * REPLACE overwrites a row with the same primary key, so an existing message can be stored
     * again with changes. It returns the rowid.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: MessageEntity): Long

    /**
     * Each item follows the same REPLACE rule as insertMessage.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<MessageEntity>)

    /**
     * Matches the same text within 10000 ms either side. For example, createdAtMs 1000 against 10500
     * matches, but against 11000 it does not.
     */
    @Query("SELECT * FROM messages WHERE chatId = :chatId AND senderId = :senderId AND text = :text AND ABS(createdAtMs - :createdAtMs) < 10000 LIMIT 1")
    suspend fun findRecentDuplicate(chatId: String, senderId: String, text: String, createdAtMs: Long): MessageEntity?

    @Query("DELETE FROM messages WHERE rowid NOT IN (SELECT MIN(rowid) FROM messages GROUP BY chatId, senderId, text, createdAtMs)")
    suspend fun cleanupDuplicateMessages(): Int

    /**
     * No accountUserId filter, so the chat's rows for every account are removed.
     */
    @Query("DELETE FROM messages WHERE chatId = :chatId")
    suspend fun clearChatMessages(chatId: String)

    /**
     * The query goes into LIKE unescaped, so any % or _ it contains acts as a wildcard.
     */
    @Query("SELECT DISTINCT chatId FROM messages WHERE text LIKE '%' || :query || '%' COLLATE NOCASE")
    suspend fun findChatIdsByMessageText(query: String): List<String>

    /**
     * Rows with a null or empty accountUserId match for every account, along with the account's
     * own rows.
     */
    @Query("SELECT DISTINCT chatId FROM messages WHERE text LIKE '%' || :query || '%' COLLATE NOCASE AND (accountUserId = :accountUserId OR accountUserId IS NULL OR accountUserId = '')")
    suspend fun findChatIdsByMessageText(accountUserId: String, query: String): List<String>

    /**
     * Status is free text here, unlike the fixed 'READ' written by the mark queries.
     */
    @Query("UPDATE messages SET status = :status WHERE id = :messageId")
    suspend fun updateMessageStatus(messageId: Long, status: String)

    /**
     * Passing null clears the reaction.
     */
    @Query("UPDATE messages SET reaction = :reaction WHERE id = :messageId")
    suspend fun updateMessageReaction(messageId: Long, reaction: String?)
}
