/*
 * Draws a fixed 22 dp Close glyph in a red tint, with the label "Отмена" (Cancel) for screen
 * readers.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun CloseIcon() {
    // Color reads the Long as ARGB, so the leading FF byte makes the tint fully opaque.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Отмена",
        modifier = Modifier.size(22.dp),
        tint = Color(0xFFFF5252)
    )
}
