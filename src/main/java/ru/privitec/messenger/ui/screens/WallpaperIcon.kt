/*
 * Draws a 22 dp Wallpaper glyph tinted NeonYellow, with the label "Обои чата" (chat wallpaper) for
 * screen readers.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.NeonYellow

@Composable
fun WallpaperIcon() {
    // Icon takes no click handler, so any action on tap must come from the element that wraps this
    // composable.
    Icon(
        imageVector = Icons.Default.Wallpaper,
        contentDescription = "Обои чата",
        modifier = Modifier.size(22.dp),
        tint = NeonYellow
    )
}
