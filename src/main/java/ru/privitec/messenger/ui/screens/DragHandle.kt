/*
 * Draws a fixed-size dark rounded bar with no input handling of its own.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DragHandle {
    @Composable
    operator fun invoke() {
        // Modifier order matters here. Padding comes first, so the 10 and 4 dp spacing sits
        // outside the 38×4 dp bar. Clip comes before background, so the fill is rounded, and a 2
        // dp radius on a 4 dp height gives fully round ends.
        Box(
            modifier = Modifier
                .padding(top = 10.dp, bottom = 4.dp)
                .size(width = 38.dp, height = 4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0xFF333333)),
        )
    }
}
