/*
 * Draws the header of a forwarded message as a narrow accent bar beside two text lines. The first
 * line names the sender. The second line previews the content through mediaLabel, which keeps
 * non-blank message text and otherwise picks a label from the media type.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextWhite

@Composable
fun ForwardedFromContent(fwdMsg: MessageEntity) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Акцентная полоса
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(42.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(NeonYellow)
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A blank senderName falls back to a generic word, so the header never shows an empty
            // name. One line with an ellipsis keeps long names from wrapping.
            Text(
                text = "Пересылка от ${fwdMsg.senderName.ifBlank { "пользователя" }}",
                color = NeonYellow,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // "Сообщение" is the fallback for types mediaLabel does not know. For example, blank
            // text with mediaType "IMAGE" gives the photo label, while blank text with an unknown
            // type gives "Сообщение".
            val text = mediaLabel(fwdMsg, "Сообщение")
            Text(
                text = text,
                color = TextWhite,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Blank text falls back to a label chosen by mediaType. VOICE and AUDIO share one
// label. FILE shows fileName when it is non-null. Any other type gets the given label.
internal fun mediaLabel(msg: MessageEntity, other: String): String = msg.text.ifBlank {
    // Types are matched as exact uppercase strings. A FILE with a null fileName shows "📎 Файл",
    // and non-blank text always wins over any media type.
    when (msg.mediaType) {
        "IMAGE" -> "📷 Фотография"
        "VIDEO" -> "🎥 Видеозапись"
        "VOICE", "AUDIO" -> "🎤 Аудио"
        "FILE" -> "📎 ${msg.fileName ?: "Файл"}"
        else -> other
    }
}
