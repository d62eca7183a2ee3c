/*
 * Defines the four bottom navigation tabs, each pairing a Russian label with an outlined Material
 * icon.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and the order of entries, so reordering constants
 * changes any ordinal-based indexing.
 */
enum class BottomTab(val title: String, val icon: ImageVector) {
    CHATS("Чаты", Icons.Outlined.ChatBubbleOutline),
    CONTENT("Контент", Icons.Outlined.CameraAlt),
    SETTINGS("Настройки", Icons.Outlined.Settings),
    PROFILE("Профиль", Icons.Outlined.PersonOutline)
}
