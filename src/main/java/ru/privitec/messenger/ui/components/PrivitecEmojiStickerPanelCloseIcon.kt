package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.privitec.messenger.ui.theme.textDarkGray

/**
 * Holds the emoji/sticker panel's close icon as one shared lambda.
 */
object EmojiStickerPanelIcons {
    @Suppress("UNCHECKED_CAST")
    internal val closeIcon = composableLambdaInstance(
        key = 458082487,
        tracked = false,
        block = @Composable {
            // Same icon, size and tint as the audio player's closeIconIdle, but a separate instance
            // under its own key.
            Icon(Icons.Default.Close, "Закрыть", modifier = Modifier.size(18.dp), tint = textDarkGray)
        }
    ) as (Composer, Int) -> Unit
}
