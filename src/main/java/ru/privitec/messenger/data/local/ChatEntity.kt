package ru.privitec.messenger.data.local

import androidx.room.PrimaryKey

/**
 * Only id and name lack defaults, so a row can be built from those two alone; id is the primary
 * key.
 */
data class ChatEntity(
    @PrimaryKey val id: String,
    val accountUserId: String = "",
    val name: String,
    val username: String = "",
    val bio: String = "Пользователь PRIVITEC ⚡",
    val avatarUrl: String? = null,
    val equippedFrame: String = "none",
    val lastMessage: String = "",
    val lastMessageTime: String = "",
    val unreadCount: Int = 0,
    val isOnline: Boolean = true,
    val lastSeenTime: String = "только что",
    val phone: String = "",
    val streakDays: Int = 0,
    val streakActive: Boolean = false,
    val myMessagesToday: Int = 0,
    val theirMessagesToday: Int = 0,
    val lastStreakDate: String = "",
    val updatedAt: Long = 0L
)
