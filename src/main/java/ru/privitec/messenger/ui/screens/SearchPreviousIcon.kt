/*
 * Draws a 20.dp upward arrow in neonYellow, announced as "back", callable as SearchPreviousIcon().
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.privitec.messenger.ui.theme.neonYellow

internal object SearchPreviousIcon {
    @Composable
    operator fun invoke() {
        // Size and tint must stay equal to SearchNextIcon for the two navigation arrows to look
        // like a pair.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowUp,
            contentDescription = "Назад",
            modifier = Modifier.size(20.dp),
            tint = neonYellow,
        )
    }
}
