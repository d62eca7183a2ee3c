/*
 * Shows a yellow pause icon while the shared soundtrack flag is true, and a play arrow otherwise.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.ui.theme.NeonYellow

@Composable
internal fun SoundtrackIcon(soundtrackPlaying: MutableState<Boolean>) {
    // With no Modifier given, the icon keeps Material's default size instead of a fixed 20 dp.
    Icon(
        if (soundtrackPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
        "Музыка истории",
        tint = NeonYellow
    )
}
