package ru.privitec.messenger.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * Only id and name lack defaults, so a row can be built from those two alone; id and
 * accountUserId together are the primary key, so each account keeps its own row of a chat.
 */
@Entity(tableName = "chats", primaryKeys = ["chatId", "ownerUserId"])
data class ChatEntity(
    @ColumnInfo(name = "chatId") val id: String,
    @ColumnInfo(name = "ownerUserId") val accountUserId: String = "",
    val name: String,
    val username: String = "",
    val bio: String = "Пользователь PRIVITEC ⚡",
    val avatarUrl: String? = null,
    val equippedFrame: String = "none",
    val lastMessage: String = "",
    @ColumnInfo(name = "time") val lastMessageTime: String = "",
    val unreadCount: Int = 0,
    val isOnline: Boolean = true,
    @ColumnInfo(name = "lastSeen") val lastSeenTime: String = "только что",
    val phone: String = "",
    val streakDays: Int = 0,
    val streakActive: Boolean = false,
    @ColumnInfo(name = "streakMyCount") val myMessagesToday: Int = 0,
    @ColumnInfo(name = "streakTheirCount") val theirMessagesToday: Int = 0,
    val lastStreakDate: String = "",
    // The day that myMessagesToday and theirMessagesToday count (yyyy-MM-dd); lastStreakDate is the last day both wrote
    val streakCountDate: String = "",
    val updatedAt: Long = 0L
)
