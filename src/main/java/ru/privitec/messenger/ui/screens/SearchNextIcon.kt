/*
 * Draws a 20.dp downward arrow in neonYellow, announced as "forward", callable as
 * SearchNextIcon().
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.privitec.messenger.ui.theme.neonYellow

internal object SearchNextIcon {
    @Composable
    operator fun invoke() {
        // Matches SearchPreviousIcon except for the arrow direction and description, so size or
        // tint changes belong in both to keep the pair alike.
        Icon(
            imageVector = Icons.Filled.KeyboardArrowDown,
            contentDescription = "Вперед",
            modifier = Modifier.size(20.dp),
            tint = neonYellow,
        )
    }
}
