/*
 * Draws a square tile with an Add icon and a short label, and calls the supplied callback when
 * tapped. The tile is built by one composable method that takes the lazy grid item scope. Its only
 * state is the callback passed to the constructor, so each call renders the same icon and fixed
 * label in the neon yellow theme colour over a dark rounded background.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.neonYellow

/**
 * Кнопка для создания пользовательского стикера
 */
internal class StickerCreatorItem(
    private val onOpenStickerCreator: () -> Unit
) {
    @Composable
    fun invoke(scope: LazyGridItemScope) {
        // Order matters: clip comes before border and background so both follow the rounded
        // corners, and clickable comes before padding so taps count across the whole tile, padding
        // included.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, neonYellow.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                .background(Color(0xFF161400))
                .clickable { onOpenStickerCreator() }
                .padding(8.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // No content description, since the text label below already names the action.
                Icon(
                    Icons.Default.Add,
                    contentDescription = null,
                    tint = neonYellow,
                    modifier = Modifier.size(24.dp)
                )
                // A small gap keeps the icon and label visually grouped.
                Spacer(modifier = Modifier.height(2.dp))
                Text(
                    "Создать",
                    color = neonYellow,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}
