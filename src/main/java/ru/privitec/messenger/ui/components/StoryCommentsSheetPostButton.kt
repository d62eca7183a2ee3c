/*
 * Shows the send button's content: a spinner while a post is in progress, otherwise a send icon.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Содержимое кнопки отправки.
 */
@Composable
private fun PostButtonContent(
    posting: Boolean,
    text: String
) {
    if (posting) {
        // The spinner uses the icon's 18 dp size, so switching states keeps the same footprint.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
            color = Color(0xFFFFE600)
        )
    } else {
        // The tint is yellow only if the text has a non-whitespace character, so "  " shows dark
        // gray.
        Icon(
            imageVector = Icons.Default.Send,
            contentDescription = "Отправить",
            tint = if (text.isNotBlank()) Color(0xFFFFE600) else Color.DarkGray,
            modifier = Modifier.size(18.dp)
        )
    }
}
