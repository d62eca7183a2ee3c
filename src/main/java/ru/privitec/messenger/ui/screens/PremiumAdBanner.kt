/*
 * Draws a one-row advertising banner with a leading icon, a two-line text block and a trailing
 * arrow. The object's invoke operator lets callers write PremiumAdBanner() like a composable
 * function. It takes no parameters and holds no state, so every call draws the same content.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object PremiumAdBanner {
    @Composable
    operator fun invoke() {
        // Children are centered vertically, so the 20.dp icon lines up with the taller text
        // column.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 13.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The null contentDescription marks this icon as decorative, so screen readers skip it
            // and read only the text.
            Icon(
                imageVector = Icons.Filled.Campaign,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Color(0xFF8CE9FF),
            )
            // weight(1f) gives this column all the width left after both icons, which pushes the
            // arrow to the right edge.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Реклама · Privitec Premium",
                    color = Color(0xFF8CE9FF),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                )
                // maxLines = 1 with Ellipsis truncates long text with "…" instead of growing the
                // banner's height.
                Text(
                    text = "Уберите рекламу и откройте Premium-функции",
                    color = Color.White,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // This icon has no size modifier, so it uses Icon's default size.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Подробнее",
                tint = Color(0xFF8CE9FF),
            )
        }
    }
}
