/*
 * Renders the 20 dp save-to-stickers star, picking both glyph and tint from one shared boolean so
 * they always change together.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.NeonYellow

// Filled black star when the sticker is already saved, outlined yellow star otherwise.
@Composable
internal fun StickerSaveIcon(isStickerSaved: MutableState<Boolean>) {
    val imageVector = if (isStickerSaved.value) Icons.Default.Star else Icons.Default.StarBorder
    val tint = if (isStickerSaved.value) Color.Black else NeonYellow
    // The content description is the same in both states, so accessibility services announce the
    // add action even after the sticker is saved.
    Icon(imageVector, "Добавить в стикеры", Modifier.size(20.dp), tint)
}
