package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.textWhite

/** Иконка микрофона (mute / on). */
@Composable
private fun ActiveCallDialogMicIcon(isMuted: MutableState<Boolean>) {
    // Reading isMuted.value here recomposes the icon on every toggle, switching between MicOff and
    // Mic.
    val icon = if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic
    Icon(icon, "Микрофон", modifier = Modifier.size(26.dp),
        tint = textWhite)
}
