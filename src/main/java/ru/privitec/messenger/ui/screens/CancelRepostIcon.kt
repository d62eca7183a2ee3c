/*
 * Shows a 16 dp gray close icon whose content description names cancelling a repost.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.textGray

internal class CancelRepostIcon {
    @Composable
    operator fun invoke() {
        // Screen readers announce the description string, so changing it changes only the spoken
        // label and not the visible glyph.
        Icon(
            Icons.Default.Close,
            "Отмена репоста",
            Modifier.size(16.dp),
            textGray,
        )
    }
}
