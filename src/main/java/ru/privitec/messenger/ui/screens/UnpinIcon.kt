/*
 * Draws a 16.dp gray close glyph that screen readers announce as an unpin action, callable as
 * UnpinIcon().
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

internal object UnpinIcon {
    @Composable
    operator fun invoke() {
        // Same glyph, size and tint as SearchClearIcon; only the accessibility description tells
        // the two apart.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Открепить",
            modifier = Modifier.size(16.dp),
            tint = textGray,
        )
    }
}
