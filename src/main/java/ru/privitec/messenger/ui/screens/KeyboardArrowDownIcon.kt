/*
 * Draws a 26 dp downward arrow tinted NeonYellow. Its label "Вниз к новым сообщениям" tells screen
 * readers it jumps down to new messages.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.NeonYellow

@Composable
fun KeyboardArrowDownIcon() {
    // At 26 dp this is the largest of these icons; the others use 20 or 22 dp.
    Icon(
        imageVector = Icons.Default.KeyboardArrowDown,
        contentDescription = "Вниз к новым сообщениям",
        modifier = Modifier.size(26.dp),
        tint = NeonYellow
    )
}
