/*
 * Shows a near-full-screen dialog that sorts a chat's non-deleted messages into media, file and
 * link tabs and lays the current tab out in a three-column lazy grid. The tab index is remembered
 * state, and every composition refilters the messages into one mixed list of MessageEntity and
 * SharedLink values. Key, span and item content all branch on each entry's runtime type, so media
 * tiles take one cell while file and link rows span the whole line. Taps are handed to per-item
 * wrapper objects built from the callbacks, the message and the url.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Matches http or https up to the next whitespace and is case-sensitive, so punctuation right
 * after a link, such as a closing bracket or full stop, becomes part of the url.
 */
private val linkRegex = Regex("https?://\\S+")

/** A link found in a message's text. */
private class SharedLink(val msg: MessageEntity, val url: String)

/**
 * Медиа, файлы и ссылки чата (messages — его сообщения, например getSharedMediaMessages).
 * Фото и видео открываются через onMediaClick(url, type, fileName, text) — в форме первых
 * параметров PrivitecMediaViewerDialog; файлы через onFileClick(name, url); ссылки — в браузере.
 */
@Composable
fun ChatSharedMediaDialog(
    messages: List<MessageEntity>,
    onDismiss: () -> Unit,
    onMediaClick: (String, String, String?, String?) -> Unit,
    onFileClick: (String, String) -> Unit,
) {
    // Read here because composition locals are available only during composition; link rows pass
    // it on with their url.
    val context = LocalContext.current
    // The position of each label must match the index branches in the when below: 0 media, 1
    // files, anything else links.
    val tabs = listOf("Медиа", "Файлы", "Ссылки")
    // Remembered, so the chosen tab survives recomposition but starts again at 0 when the dialog
    // is shown anew.
    val selectedTab = remember { mutableIntStateOf(0) }
    // Deleted messages are dropped from every tab. Nothing here is remembered, so a new messages
    // list is refiltered on the next composition.
    val visible = messages.filter { !it.isDeleted }
    // Typed List<Any?> because the link tab holds SharedLink values while the other tabs hold
    // MessageEntity values.
    val items: List<Any?> = when (selectedTab.intValue) {
        // The match is exact, so a lowercase "image" would appear in no tab.
        0 -> visible.filter { it.mediaType == "IMAGE" || it.mediaType == "VIDEO" }
        // Audio messages are listed with files, not with media.
        1 -> visible.filter { it.mediaType == "FILE" || it.mediaType == "AUDIO" }
        else -> visible.flatMap { msg -> linkRegex.findAll(msg.text).map { SharedLink(msg, it.value) }.toList() }
    }

    // Turning off the platform default width lets the surface's 94% width take effect.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).fillMaxHeight(0.85f),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF0E0E0E)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title the leftover width and pushes the close button to
                    // the end.
                    Text("Медиа чата", color = textWhite, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = textGray)
                    }
                }
                // Both the index and the two helpers use selectedTab; a change to it recomposes
                // the dialog and refilters items.
                TabRow(
                    selectedTabIndex = selectedTab.intValue,
                    containerColor = Color.Transparent,
                    indicator = chatSharedMediaDialogTabIndicator(selectedTab),
                    tabs = chatSharedMediaDialogTabs(tabs, selectedTab)
                )
                // Also shown when every message is deleted or the current tab finds nothing.
                if (items.isEmpty()) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text("Здесь пока пусто", color = textGray, fontSize = 14.sp)
                    }
                } else {
                    LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize().padding(4.dp)) {
                        // Keys must be unique in the grid. A message can yield several links, so
                        // link keys join message id and url, while media and file keys are the
                        // message id. The cast holds because items holds only these two types.
                        // With three columns maxLineSpan is 3, so only media in tab 0 takes a
                        // single cell.
                        items(
                            count = items.size,
                            key = ChatSharedMediaDialogItemsKey({ if (it is SharedLink) "${it.msg.id}:${it.url}" else (it as MessageEntity).id }, items),
                            span = ChatSharedMediaDialogItemsSpan({ scope, it ->
                                if (it is MessageEntity && selectedTab.intValue == 0) GridItemSpan(1) else GridItemSpan(scope.maxLineSpan)
                            }, items),
                            contentType = ChatSharedMediaDialogItemsContentType(ChatSharedMediaDialogItemsDefaultNull, items)
                        ) { index ->
                            when (val item = items[index]) {
                                is SharedLink -> SharedRow("🔗", item.url, item.msg.timestamp, ChatSharedMediaDialogOpenUrl(item.url, context))
                                is MessageEntity -> if (selectedTab.intValue == 0) {
                                    // Videos and images get different click wrappers around
                                    // onMediaClick.
                                    MediaTile(
                                        item,
                                        if (item.mediaType == "VIDEO") ChatSharedMediaDialogVideoClick(onMediaClick, item)
                                        else ChatSharedMediaDialogImageClick(onMediaClick, item)
                                    )
                                } else {
                                    // The subtitle joins only the non-null parts: with fileSize "2
                                    // MB" it reads "2 MB • " then the timestamp; with no size it
                                    // is the timestamp alone. Separate wrappers serve the row tap
                                    // and the download button.
                                    SharedRow(
                                        "📄", item.fileName ?: "file", listOfNotNull(item.fileSize, item.timestamp).joinToString(" • "),
                                        ChatSharedMediaDialogFileClick(onFileClick, item),
                                        ChatSharedMediaDialogFileClickInner(onFileClick, item)
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * A square tile for one image or video message.
 */
@Composable
private fun MediaTile(msg: MessageEntity, onClick: () -> Unit) {
    // Padding before background leaves a gap between neighbouring tiles, and clickable after it
    // covers only the visible square.
    Box(
        modifier = Modifier
            .aspectRatio(1f)
            .padding(2.dp)
            .background(Color(0xFF1A1A1A), RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Video tiles show only a play icon, no preview frame.
        if (msg.mediaType == "VIDEO") {
            Icon(Icons.Default.PlayArrow, contentDescription = "Видео", tint = neonYellow, modifier = Modifier.size(32.dp))
        } else {
            // A local file uri, when present, is loaded in place of the remote url.
            AsyncImage(
                model = msg.localFileUri ?: msg.mediaUrl,
                contentDescription = "Фото",
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        }
    }
}

/**
 * A list row for a file or link. Without onDownload, as for links, no download button is drawn.
 */
@Composable
private fun SharedRow(icon: String, title: String, subtitle: String, onClick: () -> Unit, onDownload: (() -> Unit)? = null) {
    // clickable comes before padding, so the padded area also reacts to taps.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(icon, fontSize = 22.sp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) lets long titles ellipsize rather than push the download button out of the
        // row.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = textWhite, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = textGray, fontSize = 11.sp, maxLines = 1)
        }
        if (onDownload != null) {
            IconButton(onClick = onDownload) {
                Icon(Icons.Default.CloudDownload, contentDescription = "Скачать", tint = neonYellow)
            }
        }
    }
}
