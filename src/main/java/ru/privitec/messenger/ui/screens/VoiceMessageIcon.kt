/*
 * Renders a 22 dp microphone icon tinted neonYellow, with a voice-message description for
 * accessibility.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.neonYellow

internal class VoiceMessageIcon {
    @Composable
    operator fun invoke() {
        // Named arguments make each value's role explicit. Size and tint are fixed, so callers
        // cannot restyle the icon.
        Icon(
            Icons.Default.Mic, contentDescription = "Голосовое сообщение",
            modifier = Modifier.size(22.dp), tint = neonYellow
        )
    }
}
