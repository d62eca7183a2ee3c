package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.textWhite

/** Иконка динамика (speaker on/off). */
@Composable
private fun ActiveCallDialogSpeakerIcon(isSpeakerOn: MutableState<Boolean>) {
    val icon = if (isSpeakerOn.value) Icons.Default.VolumeUp else Icons.Default.VolumeDown
    // The tint is black when the speaker is on and white otherwise. Reading isSpeakerOn.value
    // makes the icon recompose on each toggle.
    Icon(icon, "Динамик", modifier = Modifier.size(26.dp),
        tint = if (isSpeakerOn.value) Color.Black else textWhite)
}
