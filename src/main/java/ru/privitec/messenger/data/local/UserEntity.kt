package ru.privitec.messenger.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An account on this device. Every field has a default, so UserEntity() builds an empty profile.
 */
@Entity(tableName = "users")
data class UserEntity(
    @PrimaryKey @ColumnInfo(name = "userId") val id: String = "",
    val name: String = "",
    val phone: String = "",
    val username: String = "",
    val bio: String = "Пользователь PRIVITEC ⚡",
    val status: String = "Доступен",
    val avatarUrl: String? = null,
    @ColumnInfo(name = "active") val isActive: Boolean = false,
    val login: String = "",
    val password: String = "",
    val updatedAt: Long = System.currentTimeMillis()
)
