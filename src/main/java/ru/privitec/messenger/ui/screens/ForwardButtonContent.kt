/*
 * Fills a forward action's Row with an icon and a label. As a RowScope extension, it can only be
 * called inside a Row, such as a button's content slot.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ForwardButtonContent(
    selectedForwardChatIds: MutableState<Set<String>>,
) {
    // The icon's description is null because the text next to it already names the action.
    Icon(Icons.AutoMirrored.Filled.Forward, null, Modifier.size(19.dp))
    Spacer(Modifier.width(8.dp))
    // With an empty set, the label asks the user to pick a chat. Otherwise it shows the count:
    // three selected ids give "Переслать · 3".
    Text(
        if (selectedForwardChatIds.value.isEmpty()) "Выберите чат"
        else "Переслать · ${selectedForwardChatIds.value.size}",
        fontWeight = FontWeight.Bold,
    )
}
