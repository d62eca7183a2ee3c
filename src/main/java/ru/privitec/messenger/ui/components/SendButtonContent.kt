/*
 * Draws the send icon and a one-line label inside a button row, and the label names the file
 * currently held in the shared selection state.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class SendButtonContent (private val selectedFile: MutableState<RealFileItem?>) {
    @Composable
    operator fun invoke(buttonScope: RowScope){
        Icon(Icons.AutoMirrored.Filled.Send, null, modifier = Modifier.size(18.dp), tint = Color.Black)
        Spacer(Modifier.width(8.dp))
        // The name is read from the shared state while composing, so changing the selection
        // relabels the button; with no selection, the string template renders the text null. Long
        // names are cut with an ellipsis so the label stays on one line.
        Text("Отправить: ${selectedFile.value?.name}",
            color = Color.Black, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
