/*
 * Draws one frame option inside a row: a small avatar preview, the frame's label, and a check mark
 * when the premium state's current frame equals this option. Reading `premium.value` during
 * composition makes the row recompose whenever that state changes.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ru.privitec.messenger.data.premium.PremiumStatus
import ru.privitec.messenger.ui.components.AvatarWithGlow

/**
 * Row content of a frame choice: preview avatar, frame title and a check mark for the active frame.
 */
@Composable
internal fun RowScope.FrameRowContent(
    frame: String,
    index: Int,
    premium: State<PremiumStatus>,
) {
                                                // The glow flag is on for every frame except "none",
                                                // so only the no-frame option previews without it.
                                                AvatarWithGlow(displayName = "", size = 30f, isOnline = false, isPremium = frame != "none")
                                                // "none" and "diamond" get fixed labels and every
                                                // other frame is numbered from its index minus one,
                                                // so index 3 shows "Рамка 2"; weight(1f) pushes the
                                                // check mark to the row's end.
                                                Text(
                                                    if (frame == "none") "Без рамки" else if (frame == "diamond") "Алмазная" else "Рамка ${index - 1}",
                                                    color = Color.White,
                                                    modifier = Modifier.weight(1f).padding(start = 10.dp)
                                                )
                                                // The check mark needs an exact string match, so at
                                                // most one row with a distinct frame value shows it.
                                                if (premium.value.frame == frame) {
                                   Icon(Icons.Default.Check, null, tint = Color(0xFF9BA8BC)) }
}
