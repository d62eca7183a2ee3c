/*
 * Builds a three-tab panel for plain emoji, animated emoji and stickers, switched by a locally
 * remembered tab. Plain emoji come from a fixed list in this file, animated ones from a registry
 * object, and stickers from the sticker manager's flow with a creator tile prepended. Picking an
 * image from the system content picker saves it through the sticker manager in a coroutine, and
 * the grid updates when the flow emits. A long press stores the sticker in local state, which
 * opens a confirmation dialog that deletes it the same way.
 */
package ru.privitec.messenger.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.stickers.PrivitecStickerManager
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import java.io.File

/**
 * Sixty entries shown eight per row, so the emoji tab has seven full rows and a half row. Grid
 * cells read them by index.
 */
private val panelEmojis = listOf(
    "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🤣", "😊", "😇", "🙂", "😉",
    "😌", "😍", "🥰", "😘", "😋", "😛", "😜", "🤪", "😎", "🤩", "🥳", "😏",
    "😒", "😔", "😢", "😭", "😤", "😡", "🤯", "😳", "😱", "🤔", "🤗", "😴",
    "👍", "👎", "👏", "🙌", "👋", "🙏", "💪", "🤝", "❤️", "💛", "💔", "🔥",
    "✨", "⭐", "🌟", "⚡", "💯", "🎉", "🚀", "👑", "🐱", "😻", "🌈", "☕",
)

/**
 * Панель эмодзи и стикеров под полем ввода. Эмодзи уходят в текст через onEmojiClick;
 * анимированные эмодзи и стикеры отправляются через onSendSticker(url, name), после чего
 * панель закрывается через onClose. "Создать" сохраняет картинку из галереи как свой стикер,
 * долгое нажатие на свой стикер предлагает его удалить.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PrivitecEmojiStickerPanel(
    onEmojiClick: (String) -> Unit,
    onSendSticker: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The tab is local, so it returns to EMOJI whenever the panel leaves and re-enters
    // composition.
    val selectedTab = remember { mutableStateOf(PanelTab.EMOJI) }
    // A non-null value opens the delete dialog at the end of this function. Clearing it closes the
    // dialog.
    val stickerToDelete = remember { mutableStateOf<PrivitecSticker?>(null) }
    // Collected as state, so a saved or deleted sticker redraws the grid without any call from
    // here.
    val customStickers = PrivitecStickerManager.customStickers.collectAsState()
    // The null at the head is the "Создать" tile.
    val filteredStickers: List<PrivitecSticker?> = listOf(null) + customStickers.value
    val animatedEmojis = PrivitecLottieRegistry.animatedEmojis

    // GetContent yields a content URI, or null when the user backs out. Only a picked image is
    // saved.
    val stickerPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The scope comes from rememberCoroutineScope, so a save still running is cancelled if
            // the panel leaves composition.
            scope.launch {
                // The URI string becomes previewUrl. A content URI starts with neither "/" nor a
                // "emoji:" or "lottie:" prefix, so the sticker grid passes it to the image loader
                // as a string.
                PrivitecStickerManager.saveSticker(
                    context,
                    PrivitecSticker(id = "custom_${System.currentTimeMillis()}", name = "Мой стикер", previewUrl = uri.toString(), isCustom = true)
                )
            }
        }
    }
    // Rebuilt only when the launcher instance changes. Its action opens the picker for any image
    // MIME type.
    val creatorItem = remember(stickerPicker) { StickerCreatorItem { stickerPicker.launch("image/*") } }

    // The fixed 320 dp height keeps the panel the same size on every tab, whatever the item count.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(320.dp)
            .background(Color(0xFF0E0E0E))
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One chip per PanelTab entry in declaration order. The active chip is filled, and a
            // tap only changes the local tab.
            PanelTab.entries.forEach { tab ->
                val active = tab == selectedTab.value
                Text(
                    text = tab.title,
                    color = if (active) Color.Black else textGray,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(end = 6.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (active) neonYellow else Color(0xFF1A1A1A))
                        .clickable { selectedTab.value = tab }
                        .padding(horizontal = 10.dp, vertical = 6.dp)
                )
            }
            // Weighted empty box that pushes the close button to the far end of the row.
            Box(modifier = Modifier.weight(1f))
            IconButton(
                onClick = onClose,
                content = EmojiStickerPanelIcons.closeIcon as @Composable () -> Unit
            )
        }
        when (selectedTab.value) {
            // Eight columns with square cells (aspectRatio 1).
            PanelTab.EMOJI -> LazyVerticalGrid(columns = GridCells.Fixed(8), modifier = Modifier.fillMaxSize()) {
                items(
                    count = panelEmojis.size,
                    key = PanelEmojiItemKey({ it as String }, panelEmojis),
                    contentType = PanelEmojiContentType(PanelEmojiNoContentType, panelEmojis)
                ) { index ->
                    val emoji = panelEmojis[index]
                    // The click action receives no onClose, so the panel stays open and several
                    // emoji can be inserted in a row.
                    Box(
                        modifier = Modifier.aspectRatio(1f).clickable(onClick = EmojiGridClickAction(onEmojiClick, emoji)),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(emoji, fontSize = 26.sp)
                    }
                }
            }
            // Five columns give animated emoji larger cells than the eight used for plain emoji.
            PanelTab.ANIMATED_EMOJI -> LazyVerticalGrid(columns = GridCells.Fixed(5), modifier = Modifier.fillMaxSize()) {
                items(
                    count = animatedEmojis.size,
                    key = AnimatedEmojiItemKey({ it as String }, animatedEmojis),
                    contentType = AnimatedEmojiContentType(AnimatedEmojiNoContentType, animatedEmojis)
                ) { index ->
                    val emoji = animatedEmojis[index]
                    // This action receives onClose alongside onSendSticker, unlike the plain emoji
                    // action.
                    Box(
                        modifier = Modifier.aspectRatio(1f).clickable(onClick = EmojiStickerSendAction(onSendSticker, emoji, onClose)),
                        contentAlignment = Alignment.Center
                    ) {
                        PrivitecLottieEmoji(emojiOrLottie = emoji, size = 52.dp)
                    }
                }
            }
            // Four columns. Index 0 is always the creator tile, so with no custom stickers the
            // grid shows that tile alone.
            PanelTab.STICKERS -> LazyVerticalGrid(columns = GridCells.Fixed(4), modifier = Modifier.fillMaxSize().padding(4.dp)) {
                items(
                    count = filteredStickers.size,
                    key = ItemKeyLookup({ it?.id ?: "sticker_creator" }, filteredStickers)
                ) { index ->
                    val sticker = filteredStickers[index]
                    if (sticker == null) {
                        Box(modifier = Modifier.padding(4.dp)) { creatorItem.invoke(this@items) }
                    } else {
                        // Clipping before the background rounds the tile corners. A tap sends
                        // through onSendSticker and a long press marks the sticker for deletion.
                        Box(
                            modifier = Modifier
                                .padding(4.dp)
                                .aspectRatio(1f)
                                .clip(RoundedCornerShape(12.dp))
                                .background(Color(0xFF1A1A1A))
                                .combinedClickable(
                                    onClick = StickerSendAction(onSendSticker, sticker, onClose),
                                    onLongClick = StickerDeleteAction(sticker, stickerToDelete)
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            // A saved animated sticker keeps its "emoji:" id instead of a file.
                            if (sticker.previewUrl.startsWith("emoji:") || sticker.previewUrl.startsWith("lottie:")) {
                                PrivitecLottieEmoji(emojiOrLottie = sticker.previewUrl, size = 56.dp)
                            } else {
                                AsyncImage(
                                    model = if (sticker.previewUrl.startsWith("/")) File(sticker.previewUrl) else sticker.previewUrl,
                                    contentDescription = sticker.name,
                                    contentScale = ContentScale.Crop,
                                    modifier = Modifier.fillMaxSize()
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Dismissing or cancelling only clears the mark. On confirm the mark is cleared at once while
    // deletion runs in the scope, so the dialog closes without waiting for the deletion to finish.
    stickerToDelete.value?.let { sticker ->
        AlertDialog(
            onDismissRequest = { stickerToDelete.value = null },
            title = { Text("Удалить стикер?") },
            text = { Text(sticker.name) },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { PrivitecStickerManager.deleteSticker(context, sticker.id) }
                    stickerToDelete.value = null
                }) { Text("Удалить", color = Color(0xFFFF5252)) }
            },
            dismissButton = {
                TextButton(onClick = { stickerToDelete.value = null }) { Text("Отмена", color = textGray) }
            }
        )
    }
}
