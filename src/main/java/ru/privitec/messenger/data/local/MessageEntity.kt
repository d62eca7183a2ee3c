/*
 * Describes one stored chat message as a Room row in the messages table, tied to a chat and to the
 * account that owns it. Besides text it holds media, reply, reaction and file-transfer progress
 * fields, plus pinned, edited and deleted flags.
 */
package ru.privitec.messenger.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Leaving id at its default of 0 lets Room assign a new key on insert.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val chatId: String,
    val accountUserId: String = "", // ID of the account that owns this row
    val text: String,
    val senderName: String,
    val senderId: String = "", // ID of the message sender
    val isFromMe: Boolean,
    val timestamp: String,
    val status: String = "SENT",
    val mediaUrl: String? = null,
    val mediaType: String = "TEXT",
    val fileName: String? = null,
    val fileSize: String? = null,
    val isPinned: Boolean = false,
    val isEdited: Boolean = false,
    val replyToId: Long? = null,
    val replyToText: String? = null,
    val replyToSender: String? = null,
    val sha256Hash: String? = null,
    val isEncrypted: Boolean = true,
    val reaction: String? = null,
    val createdAtMs: Long = 0L,
    val transferBytes: Long = 0L,
    val transferTotalBytes: Long = 0L,
    val transferSpeedBps: Long = 0L,
    val localFileUri: String? = null,
    val downloadManagerId: Long? = null,
    val isDeleted: Boolean = false,
    val isAdvertisement: Boolean = false // Marks the message as an advertisement
)
