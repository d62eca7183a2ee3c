/*
 * Draws a 22 dp Send glyph in black, with the label "Отправить" (Send) for screen readers.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun SendIcon() {
    // The AutoMirrored variant flips the arrow in right-to-left layouts, unlike the Icons.Default
    // glyphs used by the other icons.
    Icon(
        imageVector = Icons.AutoMirrored.Filled.Send,
        contentDescription = "Отправить",
        modifier = Modifier.size(22.dp),
        tint = Color.Black
    )
}
