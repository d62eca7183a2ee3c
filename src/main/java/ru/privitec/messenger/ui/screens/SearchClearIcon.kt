/*
 * Draws a 16.dp gray close glyph that screen readers announce as a clear action, callable as
 * SearchClearIcon().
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

internal object SearchClearIcon {
    @Composable
    operator fun invoke() {
        // Glyph, size and tint match UnpinIcon; only the description differs, so visual changes
        // must be made in both.
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Очистить",
            modifier = Modifier.size(16.dp),
            tint = textGray,
        )
    }
}
