/*
 * Renders one chat row that can be picked from a list: the avatar is on the left, the name and an
 * optional bio are stacked in the middle, and a selection marker is on the right. The function
 * only reads the ChatEntity and the isSelected flag. It takes no callback, so any click handling
 * and selection toggling must live in whatever wraps it.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite

@Composable
fun ConversationRowContent(
    targetChat: ChatEntity,
    isSelected: Boolean,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets its size as a plain Float of 40, and its online indicator comes straight
        // from the chat entity.
        AvatarWithGlow(
            imageUrl = targetChat.avatarUrl,
            displayName = targetChat.name,
            size = 40f,
            isOnline = targetChat.isOnline,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the width that the avatar, the 12 dp spacer and the
        // 22 dp icon leave free. A long bio then ellipsizes and does not push the icon out of the
        // row.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = targetChat.name,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                color = TextWhite,
            )
            // A bio that is empty or only whitespace is left out entirely, so the row shows just
            // the name, still centered vertically.
            if (targetChat.bio.isNotBlank()) {
                Text(
                    text = targetChat.bio,
                    fontSize = 11.5.sp,
                    color = TextGray,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // isSelected sets the icon, its tint and its accessibility label together, so a screen
        // reader announces the same state the user sees.
        Icon(
            imageVector = if (isSelected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = if (isSelected) "Выбран" else "Выбрать чат",
            modifier = Modifier.size(22.dp),
            tint = if (isSelected) NeonYellow else TextGray,
        )
    }
}
