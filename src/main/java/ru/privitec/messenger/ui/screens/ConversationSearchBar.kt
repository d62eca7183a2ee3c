/*
 * Renders a one-row search bar for a conversation: it finds messages whose text or file name
 * contains the query, scrolls the message list to them and briefly highlights them. The caller
 * owns all state. The query, the current match position and the highlighted message id arrive as
 * MutableState holders. The matched index list arrives already computed, and this bar only reads
 * it. Typing resets the position to zero and jumps to the first match from the bar's own scan; the
 * arrow buttons then cycle through matchedMessageIndices with wraparound. Each jump runs a
 * coroutine that scrolls, highlights, then clears the highlight.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Implements a composable function type, so an instance can be called like a composable lambda.
 * Indices in matchedMessageIndices refer to positions in messages, and currentSearchMatchPosState
 * is a position within matchedMessageIndices.
 */
internal class ConversationSearchBar(
    private val messages: List<MessageEntity>,
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val matchedMessageIndices: List<Int>,
    private val searchQueryState: MutableState<String>,
    private val currentSearchMatchPosState: MutableIntState,
    private val highlightedMessageIdState: MutableState<Long?>
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Search,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = neonYellow
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Every edit resets the match position to 0 before any scrolling, so the counter
            // starts at the first match.
            BasicTextField(
                value = searchQueryState.value,
                onValueChange = {
                    searchQueryState.value = it
                    currentSearchMatchPosState.intValue = 0
                    if (it.isNotBlank()) {
                        // Case-insensitive scan in list order; indexOfFirst gives -1 when nothing
                        // matches, and the check below then skips scrolling.
                        val firstMatch = messages.indexOfFirst { msg ->
                            msg.text.contains(it, ignoreCase = true) ||
                                    (msg.fileName?.contains(it, ignoreCase = true) == true)
                        }
                        if (firstMatch >= 0) {
                            coroutineScope.launch {
                                // The list shows messages in reverse order
                                val reversedText = messages.reversed().map { it.text.orEmpty() + (it.fileName ?: "") }
                                // Converts a data index to a list item index, because the list
                                // shows items in reverse. For example, with 10 messages and
                                // firstMatch 2 the list scrolls to item 10 - 1 - 2 = 7.
                                val reversedScrollIndex = reversedText.size - 1 - firstMatch
                                listState.animateScrollToItem(reversedScrollIndex)
                                // The short pause after the scroll animation comes before the
                                // highlight is set.
                                delay(100)
                                val itemId = messages.getOrNull(firstMatch)?.id
                                highlightedMessageIdState.value = itemId
                                delay(2000)
                                // The highlight is cleared only if it still holds this id. A later
                                // jump that highlighted another message within the two seconds
                                // keeps its highlight.
                                if (highlightedMessageIdState.value == itemId) highlightedMessageIdState.value = null
                            }
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                textStyle = TextStyle(color = textWhite, fontSize = 14.sp),
                singleLine = true,
                decorationBox = { innerTextField ->
                    if (searchQueryState.value.isEmpty()) {
                        Text("Поиск в чатах...", color = textGray, fontSize = 14.sp)
                    }
                    innerTextField()
                }
            )
            // The counter and arrows show only when the caller supplies matches. Otherwise, a
            // non-blank query shows the not-found label.
            if (matchedMessageIndices.isNotEmpty()) {
                // The stored position is zero-based, so the label adds one. Position 0 of 3
                // matches reads "1/3".
                Text(
                    text = "${currentSearchMatchPosState.intValue + 1}/${matchedMessageIndices.size}",
                    color = neonYellow,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 6.dp)
                )
                IconButton(onClick = {
                    if (matchedMessageIndices.isNotEmpty()) {
                        // Steps backward with wraparound. From position 0 of 3 matches, newPos
                        // becomes 3 and prevPos 2, the last match. From position 2, prevPos is 1.
                        val newPos = if (currentSearchMatchPosState.intValue > 0) currentSearchMatchPosState.intValue else matchedMessageIndices.size
                        val prevPos = newPos - 1
                        currentSearchMatchPosState.intValue = prevPos
                        coroutineScope.launch {
                            val reversedText = messages.reversed().map { it.text.orEmpty() + (it.fileName ?: "") }
                            // Same reverse mapping as when typing, applied to the data index
                            // stored at the new match position.
                            val reversedScrollIndex = reversedText.size - 1 - matchedMessageIndices[prevPos]
                            listState.animateScrollToItem(reversedScrollIndex)
                            delay(100)
                            val itemId = messages.getOrNull(matchedMessageIndices[prevPos])?.id
                            highlightedMessageIdState.value = itemId
                            delay(2000)
                            // Clears the highlight only if no newer jump has replaced it, as in
                            // the typing path.
                            if (highlightedMessageIdState.value == itemId) highlightedMessageIdState.value = null
                        }
                    }
                }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.ArrowUpward, contentDescription = "Пред", modifier = Modifier.size(16.dp), tint = neonYellow)
                }
                IconButton(onClick = {
                    if (matchedMessageIndices.isNotEmpty()) {
                        // Steps forward with wraparound through the modulo. Position 2 of 3
                        // matches gives (2 + 1) % 3 = 0, back to the first match.
                        val nextPos = (currentSearchMatchPosState.intValue + 1) % matchedMessageIndices.size
                        currentSearchMatchPosState.intValue = nextPos
                        coroutineScope.launch {
                            val reversedText = messages.reversed().map { it.text.orEmpty() + (it.fileName ?: "") }
                            val reversedScrollIndex = reversedText.size - 1 - matchedMessageIndices[nextPos]
                            listState.animateScrollToItem(reversedScrollIndex)
                            delay(100)
                            // getOrNull gives a null id if the stored index falls outside
                            // messages, so nothing is highlighted in that case.
                            val itemId = messages.getOrNull(matchedMessageIndices[nextPos])?.id
                            highlightedMessageIdState.value = itemId
                            delay(2000)
                            if (highlightedMessageIdState.value == itemId) highlightedMessageIdState.value = null
                        }
                    }
                }, modifier = Modifier.size(28.dp)) {
                    Icon(Icons.Default.ArrowDownward, contentDescription = "След", modifier = Modifier.size(16.dp), tint = neonYellow)
                }
            } else if (searchQueryState.value.isNotBlank()) {
                Text(
                    text = "Не найдено",
                    color = textGray,
                    fontSize = 11.5.sp,
                    modifier = Modifier.padding(horizontal = 6.dp)
                )
            }
            // The clear button shows only while the query has text. It empties the query but
            // leaves the match position and highlight as they are.
            if (searchQueryState.value.isNotEmpty()) {
                IconButton(onClick = { 
                    searchQueryState.value = "" 
                }, modifier = Modifier.size(26.dp)) {
                    Icon(Icons.Default.Close, null, tint = textGray, modifier = Modifier.size(16.dp))
                }
            }
        }
    }
}
