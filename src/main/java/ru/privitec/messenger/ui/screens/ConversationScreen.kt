/*
 * Draws one conversation and connects its user actions to the view model. ConversationScreen
 * selects the chat on entry and clears it on exit. It collects the view model's flows and keeps
 * all screen-local UI state in remembered states that it hands down to MessageItem, Composer and
 * ForwardSheet; that state covers input text, reply or edit target, search and open overlays.
 * `messages` stays in chronological order, while the list shows a reversed copy with
 * reverseLayout. Index i of `messages` therefore sits at list position size-1-i, and search, the
 * pinned bar and auto-scroll all rely on that mapping. viewerPlace gives the media viewer previous
 * and next callbacks over the chat's photos and videos.
 */
package ru.privitec.messenger.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecBlockManager
import ru.privitec.messenger.data.local.PrivitecWallpaperManager
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.components.PrivitecAnimatedMessageText
import ru.privitec.messenger.ui.components.PrivitecAudioPlayerWidget
import ru.privitec.messenger.ui.components.PrivitecEmojiStickerPanel
import ru.privitec.messenger.ui.components.PrivitecFileExplorer
import ru.privitec.messenger.ui.components.PrivitecGalleryPicker
import ru.privitec.messenger.ui.components.PrivitecMediaViewerDialog
import ru.privitec.messenger.ui.components.VoiceVideoMontageDialog
import ru.privitec.messenger.ui.theme.AppearancePreferences
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/** Быстрые реакции в меню сообщения. */
private val quickReactions = listOf("👍", "❤️", "😂", "🔥", "😮")

/**
 * Переписка с чатом [chatId]: история (новые внизу), закреп, поиск по чату, ответ, правка,
 * удаление, пересылка, реакции, обои и блокировка. Профиль и Premium открывает вызывающий.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationScreen(
    chatId: String,
    viewModel: MessengerViewModel,
    onBack: () -> Unit,
    onOpenProfile: (ChatEntity) -> Unit,
    onOpenPremium: () -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Runs on entry and again whenever chatId changes. The dispose below clears the selection when
    // the screen leaves or before a new chat is selected.
    LaunchedEffect(chatId) { viewModel.selectChat(chatId) }
    DisposableEffect(chatId) { onDispose { viewModel.clearSelectedChat() } }
    // Пока переписка на экране, пришедшие в неё сообщения помечаются прочитанными, как при открытии
    val unread = viewModel.activeChat.collectAsStateWithLifecycle().value?.takeIf { it.id == chatId }?.unreadCount ?: 0
    // Keyed on the unread count, so the effect runs again each time new messages raise it while
    // the chat is open. The count is 0 when the active chat belongs to another id, so that chat is
    // never marked read here.
    LaunchedEffect(unread) { if (unread > 0) viewModel.repository.markChatAsRead(chatId) }

    val allMessages by viewModel.messages.collectAsState()
    val activeChat by viewModel.activeChat.collectAsState()
    val chats by viewModel.chats.collectAsState()
    val pinnedMessage by viewModel.pinnedMessage.collectAsState()
    val isTyping by viewModel.isInterlocutorTyping.collectAsState()
    val premium by viewModel.premium.collectAsState()
    val blockedIds by PrivitecBlockManager.blockedUserIds.collectAsState()
    // Prefers the live active chat, then the chat list entry. It falls back to a placeholder with
    // only the id and a generic name, so the header can draw before data arrives.
    val chat = activeChat?.takeIf { it.id == chatId } ?: chats.firstOrNull { it.id == chatId } ?: ChatEntity(id = chatId, name = "Собеседник")
    // Реклама видна только без Premium
    val messages = allMessages.filter { !it.isAdvertisement || !premium.active }

    // Shared by auto-scroll, search stepping, the pinned bar and the scroll-to-newest button. With
    // the reversed layout, item 0 is the newest message at the bottom.
    val listState = rememberLazyListState()
    val inputText = remember { mutableStateOf("") }
    // Reply and edit targets are kept mutually exclusive by the onReply and onEdit callbacks
    // below. send() checks editing first.
    val replyTo = remember { mutableStateOf<MessageEntity?>(null) }
    val editing = remember { mutableStateOf<MessageEntity?>(null) }
    val forwardMsg = remember { mutableStateOf<MessageEntity?>(null) }
    val showMenu = remember { mutableStateOf(false) }
    val showWallpaperGalleryPicker = remember { mutableStateOf(false) }
    val showStreak = remember { mutableStateOf(false) }
    // Вложения: галерея, файлы, панель эмодзи, запись на просмотр (тип и путь), просмотр медиа
    val showGallery = remember { mutableStateOf(false) }
    val showFiles = remember { mutableStateOf(false) }
    val showEmoji = remember { mutableStateOf(false) }
    // Type and file path of a finished recording; while non-null, the montage dialog is shown.
    val recorded = remember { mutableStateOf<Pair<String, String>?>(null) }
    val viewerMsg = remember { mutableStateOf<MessageEntity?>(null) }
    val isSearchActive = remember { mutableStateOf(false) }
    val searchQueryState = remember { mutableStateOf("") }
    // A position within matchedMessageIndices, not a message index.
    val currentSearchMatchPosState = remember { mutableIntStateOf(0) }
    // Holds a message id rather than a position, so the highlight stays on the same bubble when
    // new messages shift the list.
    val highlightedMessageIdState = remember { mutableStateOf<Long?>(null) }
    // Holds indices into chronological `messages` whose text or file name contains the query,
    // ignoring case. It is recomputed on each recomposition, and a blank query matches nothing.
    val matchedMessageIndices = if (searchQueryState.value.isBlank()) emptyList() else messages.indices.filter { i ->
        messages[i].text.contains(searchQueryState.value, ignoreCase = true) ||
            (messages[i].fileName?.contains(searchQueryState.value, ignoreCase = true) == true)
    }

    // Новое сообщение внизу: список прокручивается к нему, если мы и так были внизу
    LaunchedEffect(messages.size) {
        // With reverseLayout, the first visible index is the bottom-most item shown. The list
        // follows a new message only when the newest or the one before it is visible; while
        // reading further up, for example at index 20, it stays put and the scroll-to-newest
        // button is offered instead.
        if (listState.firstVisibleItemIndex <= 1) listState.animateScrollToItem(0)
    }

    /** Шаг к предыдущему или следующему совпадению поиска (с переходом по кругу). */
    fun stepSearch(delta: Int) {
        // The empty check also keeps the modulo below from dividing by zero.
        if (matchedMessageIndices.isEmpty()) return
        // Adding the size keeps the result non-negative before the modulo. With 3 matches at
        // position 0, stepping back gives (0 - 1 + 3) % 3 = 2, which wraps to the last match.
        val pos = (currentSearchMatchPosState.intValue + delta + matchedMessageIndices.size) % matchedMessageIndices.size
        currentSearchMatchPosState.intValue = pos
        val index = matchedMessageIndices[pos]
        // Converts the chronological index to a list position: with 10 messages, index 7 is list
        // item 10 - 1 - 7 = 2.
        coroutineScope.launch { listState.animateScrollToItem(messages.size - 1 - index) }
        highlightedMessageIdState.value = messages[index].id
    }

    fun send() {
        val text = inputText.value
        val edited = editing.value
        // An edit in progress takes priority over a reply, and only its text is sent to
        // editMessage.
        if (edited != null) {
            viewModel.editMessage(edited.id, text)
            editing.value = null
        } else {
            val reply = replyTo.value
            // The reply's id, text and sender are passed along, so the quote can be drawn without
            // looking up the original.
            viewModel.sendMessage(text, reply?.id, reply?.text, reply?.senderName)
            replyTo.value = null
        }
        // The input is cleared in both branches.
        inputText.value = ""
    }

    // Children of this Box are stacked in order: wallpaper, then the main column, then the
    // overlays declared after it on top.
    Box(Modifier.fillMaxSize().background(oledBlack)) {
        // Обои чата под лентой
        PrivitecWallpaperManager.getWallpaper(chat.id)?.let { wallpaper ->
            AsyncImage(model = wallpaper, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        Column(Modifier.fillMaxSize()) {
            // ── Верхняя панель ──
            Row(
                Modifier.fillMaxWidth().background(oledBlack.copy(alpha = 0.92f)).padding(horizontal = 4.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = textWhite)
                }
                // Search mode replaces the chat title, streak, search and menu buttons with the
                // search bar.
                if (isSearchActive.value) {
                    Box(Modifier.weight(1f)) {
                        // Receives the same query, position and highlight states that stepSearch
                        // uses, so the bar and the bottom arrows work on one shared search.
                        ConversationSearchBar(
                            messages, coroutineScope, listState, matchedMessageIndices,
                            searchQueryState, currentSearchMatchPosState, highlightedMessageIdState
                        )()
                    }
                    // Emptying the query empties matchedMessageIndices. Leaving search mode brings
                    // back the title row and the composer.
                    IconButton(onClick = {
                        searchQueryState.value = ""
                        isSearchActive.value = false
                    }) { SearchClearIcon() }
                } else {
                    // Both the title row and the avatar open the profile.
                    Row(
                        Modifier.weight(1f).clickable { onOpenProfile(chat) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        AvatarWithGlow(displayName = chat.name, imageUrl = chat.avatarUrl, size = 40f, isOnline = chat.isOnline, onClick = { onOpenProfile(chat) })
                        Spacer(Modifier.width(10.dp))
                        Column {
                            // The online label also depends on the online_indicators appearance
                            // setting.
                            val online = chat.isOnline && AppearancePreferences.bool("online_indicators")
                            Text(chat.name, color = textWhite, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // Typing takes priority over online, and online over the last-seen
                            // time. Both live states are tinted highlight yellow.
                            Text(
                                when {
                                    isTyping -> "печатает..."
                                    online -> "в сети"
                                    else -> chat.lastSeenTime
                                },
                                color = if (isTyping || online) neonYellow else textGray,
                                fontSize = 12.sp, maxLines = 1
                            )
                        }
                    }
                    // Opens the streak overlay drawn at the end of the Box.
                    IconButton(onClick = { showStreak.value = true }) { Text("🔥", fontSize = 20.sp) }
                    IconButton(onClick = { isSearchActive.value = true }) {
                        Icon(Icons.Default.Search, contentDescription = "Поиск", tint = neonYellow)
                    }
                    Box {
                        IconButton(onClick = { showMenu.value = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = "Ещё", tint = textWhite)
                        }
                        DropdownMenu(expanded = showMenu.value, onDismissRequest = { showMenu.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Обои чата") },
                                leadingIcon = { WallpaperIcon() },
                                onClick = { showMenu.value = false; showWallpaperGalleryPicker.value = true }
                            )
                            // The label follows blockedIds. toggleBlock returns the new state
                            // (true means now blocked), which picks the toast. The blockedIds flow
                            // also switches the bottom area to the unblock bar.
                            DropdownMenuItem(
                                text = { Text(if (chat.id in blockedIds) "Разблокировать" else "Заблокировать") },
                                onClick = {
                                    showMenu.value = false
                                    val blocked = PrivitecBlockManager.toggleBlock(context, chat.id)
                                    Toast.makeText(context, if (blocked) "Пользователь заблокирован" else "Пользователь разблокирован", Toast.LENGTH_SHORT).show()
                                }
                            )
                        }
                    }
                }
            }

            // ── Закреплённое сообщение ──
            pinnedMessage?.let { pinned ->
                Row(
                    Modifier.fillMaxWidth().background(Color(0xFF141414)).clickable {
                        // Looked up in the filtered list. A pinned message that is not loaded, or
                        // is a hidden advertisement, gives -1 and the tap does nothing.
                        val index = messages.indexOfFirst { it.id == pinned.id }
                        if (index >= 0) coroutineScope.launch { listState.animateScrollToItem(messages.size - 1 - index) }
                    }.padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.PushPin, contentDescription = null, tint = neonYellow, modifier = Modifier.size(16.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        Text("Закреплённое сообщение", color = neonYellow, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                        Text(pinned.text, color = textWhite, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Passing false to pinMessage unpins; the bar disappears once pinnedMessage
                    // emits null.
                    IconButton(onClick = { viewModel.pinMessage(pinned.id, false) }) { UnpinIcon() }
                }
            }

            PrivitecAudioPlayerWidget()

            // ── Лента: новые внизу ──
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The reversed copy puts the newest message at item 0; with reverseLayout that
                // item is drawn at the bottom.
                val reversed = messages.reversed()
                LazyColumn(
                    state = listState,
                    reverseLayout = true,
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Items are keyed by message id, so per-item remembered state, such as an open
                    // action menu, stays with its message when new messages shift positions.
                    items(
                        count = reversed.size,
                        key = ItemKeyLambda({ (it as MessageEntity).id }, reversed),
                        contentType = ItemContentTypeLambda(NullItemContentType, reversed)
                    ) { i ->
                        val msg = reversed[i]
                        // Receives the whole filtered list so it can resolve incoming reply
                        // quotes. Choosing reply drops an edit; choosing edit drops a reply and
                        // puts the message text into the input. A media tap goes through
                        // openMessageMedia, which opens the viewer only for IMAGE, VIDEO,
                        // ROUND_VIDEO and STICKER.
                        MessageItem(
                            msg = msg,
                            messages = messages,
                            highlighted = msg.id == highlightedMessageIdState.value,
                            onOpenPremium = onOpenPremium,
                            onReply = { replyTo.value = msg; editing.value = null },
                            onEdit = { editing.value = msg; replyTo.value = null; inputText.value = msg.text },
                            onForward = { forwardMsg.value = msg },
                            onOpenMedia = { openMessageMedia(context, msg) { viewerMsg.value = it } },
                            viewModel = viewModel
                        )
                    }
                }
                // Aligned to the bottom end of the list Box; it shows itself only when scrolled
                // away from the newest messages.
                ScrollToNewestButton(listState, Modifier.align(Alignment.BottomEnd).padding(12.dp))
            }

            // ── Низ: поиск, блокировка или поле ввода ──
            when {
                // Branch order matters: search mode hides the composer even in a blocked chat, and
                // a blocked chat shows the unblock bar instead of the input.
                isSearchActive.value -> Row(
                    Modifier.fillMaxWidth().background(oledBlack).padding(8.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    IconButton(onClick = { stepSearch(-1) }) { SearchPreviousIcon() }
                    IconButton(onClick = { stepSearch(1) }) { SearchNextIcon() }
                }
                chat.id in blockedIds -> Row(
                    Modifier.fillMaxWidth().background(oledBlack).padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Вы заблокировали этого пользователя", color = textGray, fontSize = 13.sp, modifier = Modifier.weight(1f))
                    // Unblocking here shows no toast. The bar goes away when blockedIds drops the
                    // chat.
                    TextButton(onClick = { PrivitecBlockManager.toggleBlock(context, chat.id) }) {
                        Text("Разблокировать", color = neonYellow)
                    }
                }
                else -> Column {
                    // A typing signal goes out on every non-empty change; clearing the field sends
                    // none. The record buttons are offered only while the field is empty. The
                    // emoji button toggles the panel below.
                    Composer(inputText, replyTo, editing, onTextChange = {
                        inputText.value = it
                        if (it.isNotEmpty()) viewModel.sendTyping()
                    }, onSend = ::send, attach = {
                        AttachButtons(onGallery = { showGallery.value = true }, onFiles = { showFiles.value = true }, onEmoji = { showEmoji.value = !showEmoji.value })
                    }, record = {
                        if (inputText.value.isEmpty()) RecordButtons { type, path -> recorded.value = type to path }
                    })
                    // Picked emoji are appended to the end of the input text; stickers are sent at
                    // once through the view model.
                    if (showEmoji.value) PrivitecEmojiStickerPanel(
                        onEmojiClick = { inputText.value += it },
                        onSendSticker = { url, name -> viewModel.sendStickerMessage(url, name) },
                        onClose = { showEmoji.value = false }
                    )
                }
            }
        }
        // Shown and hidden with animation whenever the flag changes; the picker gets the flag so
        // it can close itself.
        AnimatedVisibility(showWallpaperGalleryPicker.value) {
            WallpaperGalleryPicker(context, chat, showWallpaperGalleryPicker)
        }
        // Серия общения поверх переписки
        if (showStreak.value) {
            // A BackHandler is composed only while the overlay shows, so the back button closes
            // the overlay instead of leaving the screen.
            BackHandler { showStreak.value = false }
            StreakScreen(chat, onBackClick = { showStreak.value = false }, onSendStreakInvite = viewModel::sendStreakInvite)
        }
        // ── Вложения поверх переписки ──
        if (showGallery.value) {
            // Same back handling as the streak overlay. The picker stays open after sending; only
            // onDismiss closes it.
            BackHandler { showGallery.value = false }
            PrivitecGalleryPicker(onDismiss = { showGallery.value = false }, onSendMedia = { items, caption, compressed ->
                sendGalleryItems(viewModel, items, caption, compressed)
            })
        }
        if (showFiles.value) {
            BackHandler { showFiles.value = false }
            // Plain files are sent as FILE with their size. Photos and videos chosen here go as
            // IMAGE or VIDEO without a size.
            PrivitecFileExplorer(
                onDismiss = { showFiles.value = false },
                onSendFile = { name, path, size -> viewModel.sendMediaMessage(path, "FILE", "", name, size) },
                onSendMedia = { name, path, isVideo -> viewModel.sendMediaMessage(path, if (isVideo) "VIDEO" else "IMAGE", "", name) }
            )
        }
        // The dialog reports the path to send, and the file name is taken from that path. Dismiss
        // and retake both clear the state, bringing back the record buttons.
        recorded.value?.let { (type, path) ->
            VoiceVideoMontageDialog(type, path, onDismiss = { recorded.value = null }, onRetake = { recorded.value = null }, onSend = {
                viewModel.sendMediaMessage(it, type, "", java.io.File(it).name)
                recorded.value = null
            })
        }
        // The first element of viewerPlace's result is not needed here. A blank message text
        // becomes a null caption, and a missing URL becomes an empty string.
        viewerMsg.value?.let { m ->
            // Листание — по соседним фото и видео этого чата
            val (_, previous, next) = viewerPlace(messages, { it.id == m.id }) { viewerMsg.value = it }
            // The viewer gets the local file before the remote URL, matching openMessageMedia.
            PrivitecMediaViewerDialog(m.localFileUri ?: m.mediaUrl.orEmpty(), m.mediaType, m.fileName, m.text.ifBlank { null }, m.senderName,
                onPrevious = previous, onNext = next,
                onDismiss = { viewerMsg.value = null })
        }
    }

    // Drawn outside the Box because ModalBottomSheet opens its own window. Each selected chat gets
    // one forwardMessage call, followed by a single toast, and clearing the state closes the
    // sheet.
    forwardMsg.value?.let { fwdMsg ->
        ForwardSheet(fwdMsg, chats, onDismiss = { forwardMsg.value = null }, onForward = { targetIds ->
            targetIds.forEach { viewModel.forwardMessage(fwdMsg, it) }
            Toast.makeText(context, "Сообщение переслано", Toast.LENGTH_SHORT).show()
            forwardMsg.value = null
        })
    }
}

/**
 * The media viewer's place among [messages]: the photo or video [shown] and the callbacks that [open]
 * its previous and next one (null at either end, or when the shown one is not among them).
 */
internal fun viewerPlace(messages: List<MessageEntity>, shown: (MessageEntity) -> Boolean, open: (MessageEntity) -> Unit): Triple<MessageEntity?, (() -> Unit)?, (() -> Unit)?> {
    // Only non-deleted IMAGE and VIDEO messages are counted. A ROUND_VIDEO or STICKER opened in
    // the viewer gets i = -1, and so has no previous or next.
    val media = messages.filter { !it.isDeleted && (it.mediaType == "IMAGE" || it.mediaType == "VIDEO") }
    val i = media.indexOfFirst(shown)
    // The i >= 0 check matters: with i = -1, at(i + 1) would otherwise return a callback for the
    // first photo.
    fun at(j: Int) = media.getOrNull(j)?.takeIf { i >= 0 }?.let { m -> { open(m) } }
    // With three media and the middle one shown (i = 1), previous opens media[0] and next opens
    // media[2]. At i = 0, getOrNull(-1) gives a null previous.
    return Triple(media.getOrNull(i), at(i - 1), at(i + 1))
}

@Composable
private fun ScrollToNewestButton(listState: LazyListState, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    // Reading firstVisibleItemIndex here makes the button recompose on scroll. It appears from
    // index 3 onward, while auto-scroll applies only at index 0 or 1.
    if (listState.firstVisibleItemIndex > 2) {
        IconButton(
            onClick = { scope.launch { listState.animateScrollToItem(0) } },
            modifier = modifier.size(44.dp).clip(CircleShape).background(Color(0xFF1E1E1E))
        ) { KeyboardArrowDownIcon() }
    }
}

/** Одно сообщение: ответ, текст, время, прочтение своих, реакция; долгое нажатие — действия. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun MessageItem(
    msg: MessageEntity,
    messages: List<MessageEntity>,
    highlighted: Boolean,
    onOpenPremium: () -> Unit,
    onReply: () -> Unit,
    onEdit: () -> Unit,
    onForward: () -> Unit,
    onOpenMedia: () -> Unit,
    viewModel: MessengerViewModel,
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val showActions = remember { mutableStateOf(false) }
    // Own messages align to the end and others to the start. Bubbles are capped at 300 dp wide.
    Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp), contentAlignment = if (msg.isFromMe) Alignment.CenterEnd else Alignment.CenterStart) {
        // Clip comes before background so the fill is rounded. The click handler comes before the
        // padding, so the whole bubble responds to taps. A long press on a deleted message opens
        // no actions.
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (msg.isFromMe) AppearancePreferences.bubble else Color(0xFF1C1C1E))
                .then(if (highlighted) Modifier.border(1.5.dp, neonYellow, RoundedCornerShape(16.dp)) else Modifier)
                .combinedClickable(onClick = onOpenMedia, onLongClick = { if (!msg.isDeleted) showActions.value = true })
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            // Ответ: свой несёт текст, входящий — серверный id исходного сообщения
            val replied = msg.replyToText?.let { (msg.replyToSender ?: "") to it }
                ?: msg.replyToId?.let { id -> messages.firstOrNull { it.sha256Hash == "srv_$id" } }?.let { it.senderName to it.text }
            // A quote appears only when the reply resolves, either from stored text or from a
            // loaded original. A stored quote without a sender shows an empty sender line.
            replied?.let { (sender, text) ->
                Row(Modifier.padding(bottom = 4.dp)) {
                    Box(Modifier.width(3.dp).heightIn(min = 30.dp).background(neonYellow))
                    Column(Modifier.padding(start = 6.dp)) {
                        Text(sender, color = neonYellow, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        Text(text, color = textGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // Deleted messages show neither media nor upload progress.
            if (!msg.isDeleted) MessageMedia(msg, onCancelUpload = { viewModel.cancelMediaUpload(msg.id) })
            if (msg.isDeleted) {
                Text("Сообщение удалено", color = textGray, fontSize = 14.sp, fontStyle = FontStyle.Italic)
            } else {
                // The text is drawn only when mediaLabel gives a non-empty body for this message.
                val body = mediaLabel(msg, "")
                if (body.isNotEmpty()) PrivitecAnimatedMessageText(body)
            }
            // Приглашение в серию (как его узнаёт репозиторий) можно принять
            if (!msg.isFromMe && (msg.mediaType == "STREAK_INVITE" || msg.text.contains("🔥 Приглашение в серию"))) {
                // Only incoming invites get the accept button; own invites never show it.
                TextButton(onClick = { viewModel.acceptStreak() }) { Text("Принять", color = neonYellow) }
            }
            if (msg.isAdvertisement) {
                // The whole banner area opens the Premium screen.
                Box(Modifier.fillMaxWidth().clickable(onClick = onOpenPremium)) { PremiumAdBanner() }
            }
            Row(Modifier.align(Alignment.End), verticalAlignment = Alignment.CenterVertically) {
                if (msg.isEdited) Text("изменено ", color = textGray, fontSize = 10.sp)
                Text(msg.timestamp, color = textGray, fontSize = 10.sp)
                // Ticks appear only on own SENT or READ messages; other statuses, such as
                // UPLOADING, show none.
                if (msg.isFromMe && (msg.status == "SENT" || msg.status == "READ")) {
                    val read = msg.status == "READ"
                    Icon(
                        if (read) Icons.Default.DoneAll else Icons.Default.Done,
                        contentDescription = if (read) "Прочитано" else "Отправлено",
                        tint = if (read) neonYellow else textGray,
                        modifier = Modifier.padding(start = 3.dp).size(14.dp)
                    )
                }
            }
            // Tapping the shown reaction removes it by setting it to null.
            msg.reaction?.let { Text(it, fontSize = 14.sp, modifier = Modifier.clickable { viewModel.setReaction(msg.id, null) }) }
        }
        DropdownMenu(expanded = showActions.value, onDismissRequest = { showActions.value = false }) {
            Row(Modifier.padding(horizontal = 8.dp)) {
                quickReactions.forEach { emoji ->
                    Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable {
                        // Tapping the current reaction clears it; any other emoji replaces it.
                        viewModel.setReaction(msg.id, if (msg.reaction == emoji) null else emoji)
                        showActions.value = false
                    }.padding(6.dp))
                }
            }
            // The list is rebuilt on each composition and its order is fixed. Items that do not
            // apply to this message are simply not added.
            val actions = buildList<Pair<String, () -> Unit>> {
                add("Ответить" to onReply)
                // Editing is offered only for the user's own plain TEXT messages.
                if (msg.isFromMe && msg.mediaType == "TEXT") add("Изменить" to onEdit)
                add("Копировать" to {
                    clipboard.setText(AnnotatedString(msg.text))
                    Toast.makeText(context, "Скопировано", Toast.LENGTH_SHORT).show()
                })
                add((if (msg.isPinned) "Открепить" else "Закрепить") to { viewModel.pinMessage(msg.id, !msg.isPinned) })
                add("Переслать" to onForward)
                add("Удалить у меня" to { viewModel.deleteMessage(msg.id, false) })
                // Delete-for-everyone is offered only on the user's own messages; everyone can
                // delete for themselves.
                if (msg.isFromMe) add("Удалить у всех" to { viewModel.deleteMessage(msg.id, true) })
            }
            // The menu closes before the action runs.
            actions.forEach { (label, run) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { showActions.value = false; run() })
            }
        }
    }
}

/** Поле ввода с полосой ответа или правки над ним. */
@Composable
private fun Composer(
    inputText: MutableState<String>,
    replyTo: MutableState<MessageEntity?>,
    editing: MutableState<MessageEntity?>,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    attach: @Composable RowScope.() -> Unit,
    record: @Composable RowScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().background(oledBlack)) {
        val reply = replyTo.value
        val edited = editing.value
        // The strip shows when either target is set. Edit wins the title and the preview text,
        // though the callbacks keep only one set.
        if (reply != null || edited != null) {
            Row(Modifier.fillMaxWidth().padding(start = 14.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(if (edited != null) "Редактирование" else "Ответ: ${reply?.senderName}", color = neonYellow, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    Text((edited ?: reply)?.text.orEmpty(), color = textGray, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (edited != null) {
                    // Cancelling an edit also clears the input, because starting the edit filled
                    // it with the message text.
                    IconButton(onClick = { editing.value = null; inputText.value = "" }) { CancelEditIcon()() }
                } else {
                    // Cancelling a reply keeps what was typed.
                    IconButton(onClick = { replyTo.value = null }) { CancelReplyIcon()() }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            attach()
            // The field shows inputText but does not write to it; onTextChange owns the update,
            // and at most 5 lines are visible.
            BasicTextField(
                value = inputText.value,
                onValueChange = onTextChange,
                modifier = Modifier.weight(1f).clip(RoundedCornerShape(22.dp)).background(Color(0xFF1C1C1E)).padding(horizontal = 16.dp, vertical = 12.dp),
                textStyle = TextStyle(color = textWhite, fontSize = 15.sp),
                maxLines = 5,
                decorationBox = { inner ->
                    if (inputText.value.isEmpty()) Text("Сообщение", color = textGray, fontSize = 15.sp)
                    inner()
                }
            )
            // The record slot is filled by the caller and may be empty.
            record()
            Spacer(Modifier.width(8.dp))
            // The send button is always enabled; send() works with whatever the input holds.
            IconButton(onClick = onSend, modifier = Modifier.size(44.dp).clip(CircleShape).background(neonYellow)) { SendIcon() }
        }
    }
}

/** Выбор чатов для пересылки: превью сообщения, поиск, отметка чатов и кнопка «Переслать». */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ForwardSheet(
    fwdMsg: MessageEntity,
    chats: List<ChatEntity>,
    onDismiss: () -> Unit,
    onForward: (Set<String>) -> Unit,
) {
    // Both states live inside the sheet, which leaves composition when forwardMsg is cleared, so
    // each opening starts with an empty search and no selection.
    val forwardSearchQuery = remember { mutableStateOf("") }
    val selectedForwardChatIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color(0xFF111111), dragHandle = { DragHandle()() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { ForwardedFromContent(fwdMsg) }
            IconButton(onClick = onDismiss) { CancelRepostIcon()() }
        }
        OutlinedTextField(
            value = forwardSearchQuery.value,
            onValueChange = { forwardSearchQuery.value = it },
            placeholder = { Text("Поиск чата") },
            singleLine = true,
            trailingIcon = { ForwardSearchClearButton(forwardSearchQuery) },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp)
        )
        // The query is trimmed before matching; an empty query keeps every chat.
        val targets = chats.filter { it.name.contains(forwardSearchQuery.value.trim(), ignoreCase = true) }
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 360.dp)) {
            items(targets, key = { it.id }) { target ->
                Box(Modifier.clickable {
                    // Tapping a chat toggles its id in the selection set.
                    val ids = selectedForwardChatIds.value
                    selectedForwardChatIds.value = if (target.id in ids) ids - target.id else ids + target.id
                }) { ConversationRowContent(target, target.id in selectedForwardChatIds.value) }
            }
        }
        // Disabled until at least one chat is selected. It passes the whole set, and the caller
        // closes the sheet.
        Button(
            onClick = { onForward(selectedForwardChatIds.value) },
            enabled = selectedForwardChatIds.value.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = neonYellow, contentColor = Color.Black),
            modifier = Modifier.fillMaxWidth().padding(12.dp)
        ) { ForwardButtonContent(selectedForwardChatIds) }
    }
}

/** Значок очистки строки поиска. */
@Composable
internal fun ClearSearchIcon() {
    // Small fixed-size close icon with a grey tint and an accessibility label.
    Icon(Icons.Default.Close, contentDescription = "Очистить поиск", modifier = Modifier.size(18.dp), tint = textGray)
}
