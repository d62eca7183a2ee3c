/*
 * Draws a fixed 20 dp ContentCut glyph tinted with the theme's NeonYellow, with the label "Монтаж"
 * (editing) for screen readers.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCut
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.NeonYellow

@Composable
fun ContentCutIcon() {
    // Size, tint and label are fixed here with no parameters, so changing any of them changes
    // every place this icon appears.
    Icon(
        imageVector = Icons.Default.ContentCut,
        contentDescription = "Монтаж",
        modifier = Modifier.size(20.dp),
        tint = NeonYellow
    )
}
