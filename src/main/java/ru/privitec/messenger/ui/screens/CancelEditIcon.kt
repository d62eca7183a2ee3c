/*
 * Draws a small gray close icon with a cancel label for screen readers.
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

internal class CancelEditIcon {
    @Composable
    operator fun invoke() {
        // The arguments are positional in Icon's order: vector, content description, modifier,
        // then tint.
        Icon(
            Icons.Default.Close, "Отмена",
            Modifier.size(16.dp), textGray
        )
    }
}
