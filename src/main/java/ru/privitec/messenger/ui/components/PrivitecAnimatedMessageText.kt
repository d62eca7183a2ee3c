/*
 * Splits a message into user-perceived characters, swaps those that look like emoji for inline
 * placeholders, and keeps the rest as plain text. The split runs inside remember, so it repeats
 * only when the text changes. Each placeholder id must match a key in the inline content map,
 * which draws that emoji through PrivitecLottieEmoji in a centered box.
 */
package ru.privitec.messenger.ui.components

import android.icu.text.BreakIterator
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import ru.privitec.messenger.ui.theme.AppearancePreferences

@Composable
fun PrivitecAnimatedMessageText(
    text: String,
    modifier: Modifier = Modifier
) {
    val (annotated, inlineEmojis) = remember(text) {
        val inlineMap = LinkedHashMap<String, String>()
        val builder = AnnotatedString.Builder()
        // Character boundaries keep a multi-code-point emoji, such as a keycap sequence, in one
        // segment.
        val iterator = BreakIterator.getCharacterInstance(Locale.ROOT)
        iterator.setText(text)

        var index = iterator.first()
        var next = iterator.next()
        while (next != BreakIterator.DONE) {
            val segment = text.substring(index, next)
            // Only the leading code point is range-checked, so a sequence is judged by its first
            // code point.
            val codepoint = segment.codePointAt(0)
            // Known Lottie asset, common emoji blocks, (c)/(R) signs or keycap sequences
            val looksLikeEmoji =
                PrivitecLottieRegistry.getAssetForEmoji(segment) != null ||
                    codepoint in 0x1F000..0x1FAFF ||
                    codepoint in 0x2600..0x27BF ||
                    codepoint == 0x00A9 ||
                    codepoint == 0x00AE ||
                    segment.contains('\u20E3')

            if (looksLikeEmoji) {
                // The start offset keeps ids unique per occurrence: two adjacent surrogate-pair
                // emoji get emoji_0 and emoji_2.
                val id = "emoji_$index"
                inlineMap[id] = segment
                // The emoji itself is the alternate text if no inline content matches the id.
                builder.appendInlineContent(id, segment)
            } else {
                builder.append(segment)
            }
            index = next
            next = iterator.next()
        }

        builder.toAnnotatedString() to inlineMap
    }

    // The placeholder is 1.55em, about 22.5sp at the 14.5sp font size.
    val inlineContent = inlineEmojis.mapValues { (_, emoji) ->
        InlineTextContent(
            placeholder = Placeholder(
                width = 1.55.em,
                height = 1.55.em,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter
            )
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                PrivitecLottieEmoji(
                    emojiOrLottie = emoji,
                    size = 23.dp,
                    fallbackFontSize = 17.sp
                )
            }
        }
    }

    Text(
        text = annotated,
        modifier = modifier,
        color = AppearancePreferences.messageText,
        fontSize = 14.5.sp,
        lineHeight = 24.sp,
        inlineContent = inlineContent
    )
}
