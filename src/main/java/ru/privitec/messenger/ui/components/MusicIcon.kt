/*
 * Draws a 20 dp yellow icon that shows a pause glyph while the shared soundtrack flag is true and
 * a music note otherwise.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.NeonYellow

@Composable
internal fun MusicIcon(soundtrackPlaying: MutableState<Boolean>) {
    // Reading the state's value here makes Compose redraw the icon whenever the caller flips the
    // shared flag.
    val imageVector = if (soundtrackPlaying.value) Icons.Default.Pause else Icons.Default.MusicNote
    Icon(imageVector, "Музыка истории", Modifier.size(20.dp), NeonYellow)
}
