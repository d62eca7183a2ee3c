package ru.privitec.messenger.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bookmark
import androidx.compose.material.icons.rounded.GroupAdd
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.folders.ChatFolder
import ru.privitec.messenger.data.folders.folderContains
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.components.ChatFolderEditor
import ru.privitec.messenger.ui.components.FolderGlassTab
import ru.privitec.messenger.ui.components.PrivitecStoryViewer
import ru.privitec.messenger.ui.components.PrivitecStoryViewerState
import ru.privitec.messenger.ui.components.SearchClearButton
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite
import ru.privitec.messenger.ui.theme.unreadBadgeText
import ru.privitec.messenger.ui.theme.unreadBadgeYellow
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * The CHATS tab: stories, folders and the chats of the active account, newest first; the search
 * field swaps the list for the results over chats, message text and the server's users.
 */
@Composable
fun ChatListScreen(
    viewModel: MessengerViewModel,
    onOpenChat: (String) -> Unit,
    onAddStory: () -> Unit,
    onOpenAuth: () -> Unit = {},
) {
    val context = LocalContext.current
    val chats by viewModel.chats.collectAsState()
    val currentUser by viewModel.userProfile.collectAsState()
    val allAccounts = viewModel.allAccounts.collectAsState()
    val showAccountPickerDropdown = remember { mutableStateOf(false) }
    val stories by viewModel.stories.collectAsState()
    val folders by viewModel.chatFolders.collectAsState()
    val searchResults by viewModel.searchResults.collectAsState()
    val keyboard = LocalSoftwareKeyboardController.current
    val searchQuery = rememberSaveable { mutableStateOf("") }
    var folderId by rememberSaveable { mutableStateOf<String?>(null) }
    var editorOpen by remember { mutableStateOf(false) }
    var editedFolder by remember { mutableStateOf<ChatFolder?>(null) }
    var viewer by remember { mutableStateOf<PrivitecStoryViewerState?>(null) }
    var creatingGroup by remember { mutableStateOf(false) }

    // SearchClearButton clears the state itself, so the view model follows the state.
    LaunchedEffect(searchQuery.value) { viewModel.onSearchQueryChanged(searchQuery.value) }

    // A server user becomes a local chat first; the direct chat's id is the other user's id.
    val openWith: (ChatEntity) -> Unit = { chat ->
        viewModel.startChatWith(chat)
        onOpenChat(chat.id)
    }
    val openAuthor: (String) -> Unit = { userId ->
        val story = stories.firstOrNull { it.userId == userId }
        openWith(ChatEntity(id = userId, name = story?.name ?: "", avatarUrl = story?.avatarUrl, username = story?.username ?: ""))
    }
    val folder = folders.firstOrNull { it.id == folderId }
    val visibleChats = if (folder == null) chats else chats.filter { folderContains(folder, it) }

    Box(Modifier.fillMaxSize()) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 110.dp)) {
            item {
                // The account picker (AccountMenuContent) opens from this title.
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f)) {
                        Text(currentUser?.name ?: "PRIVITEC", color = textWhite, fontSize = 26.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.clickable { showAccountPickerDropdown.value = true })
                        DropdownMenu(showAccountPickerDropdown.value, onDismissRequest = { showAccountPickerDropdown.value = false }) {
                            AccountMenuContent(allAccounts.value, viewModel::switchAccount, context, currentUser, showAccountPickerDropdown)
                            DropdownMenuItem(text = { Row(verticalAlignment = Alignment.CenterVertically) { AddAccountButtonContent(allAccounts)(this) } },
                                onClick = { showAccountPickerDropdown.value = false; onOpenAuth() })
                        }
                    }
                    IconButton(onClick = { viewModel.openSavedMessages { onOpenChat(it.id) } }) {
                        Icon(Icons.Rounded.Bookmark, contentDescription = "Избранное", tint = neonYellow)
                    }
                    IconButton(onClick = { creatingGroup = true }) {
                        Icon(Icons.Rounded.GroupAdd, contentDescription = "Новая группа", tint = neonYellow)
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = searchQuery.value,
                    onValueChange = { searchQuery.value = it },
                    placeholder = { Text("Поиск чатов и людей") },
                    leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                    trailingIcon = { if (searchQuery.value.isNotEmpty()) SearchClearButton(keyboard, searchQuery) },
                    singleLine = true,
                    shape = RoundedCornerShape(24.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }
            if (searchQuery.value.isNotBlank()) {
                items(searchResults, key = { it.id }) { chat -> ChatRow(chat) { openWith(chat) } }
            } else {
                item {
                    StoriesStrip(
                        privitecStories = stories,
                        currentUser = currentUser,
                        onMyStoriesClick = { viewer = PrivitecStoryViewerState(stories.filter { it.userId == currentUser?.id }) },
                        onStoryClick = { viewer = PrivitecStoryViewerState(stories, it.id) },
                        onAddStory = onAddStory,
                        onStoryLongClick = { openAuthor(it.userId) }
                    )
                }
                item {
                    // A second tap on the selected folder opens it in the editor; "+" makes a new one.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        FolderGlassTab("Все", folder == null) { folderId = null }
                        folders.forEach { f ->
                            FolderGlassTab(f.name, f.id == folder?.id) { if (f.id == folder?.id) { editedFolder = f; editorOpen = true } else folderId = f.id }
                        }
                        FolderGlassTab("+", false) { editedFolder = null; editorOpen = true }
                    }
                }
                items(visibleChats, key = { it.id }) { chat -> ChatRow(chat) { onOpenChat(chat.id) } }
            }
        }

        if (creatingGroup) CreateGroupDialog(viewModel, onDismiss = { creatingGroup = false }) { group -> creatingGroup = false; onOpenChat(group.id) }
    }

    if (editorOpen) {
        val edited = editedFolder
        ChatFolderEditor(
            folder = edited,
            chats = chats,
            onDismiss = { editorOpen = false },
            onSave = { name, ids -> viewModel.saveChatFolder(edited?.id, name, ids); editorOpen = false },
            onDelete = {
                edited?.let { viewModel.deleteChatFolder(it.id) }
                folderId = null
                editorOpen = false
            }
        )
    }

    viewer?.let { state ->
        PrivitecStoryViewer(
            client = viewModel.repository.apiClient,
            state = state,
            currentUserId = currentUser?.id ?: "",
            onDismiss = { viewer = null },
            onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() },
            onViewed = viewModel::markStoryViewed,
            onDelete = viewModel::deleteStory,
            onReply = viewModel::replyToStory,
            onOpenAuthor = { viewer = null; openAuthor(it) }
        )
    }
}

/** The in-app banner of a new message, drawn by PrivitecApp over every screen; a tap opens its chat. */
@Composable
fun InAppNotificationBanner(viewModel: MessengerViewModel, modifier: Modifier, onOpenChat: (String) -> Unit) {
    val notification by viewModel.inAppNotification.collectAsState()
    notification?.let { note ->
        Surface(
            modifier = modifier.statusBarsPadding().padding(12.dp).widthIn(max = 560.dp).fillMaxWidth()
                .clickable { note.chatId?.let(onOpenChat); viewModel.dismissInAppNotification() },
            shape = RoundedCornerShape(20.dp),
            color = oledBlack.copy(alpha = 0.96f),
            shadowElevation = 8.dp
        ) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(note.title, color = neonYellow, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(note.text, color = textWhite, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** One chat: avatar with the online dot, name, last message, time and the unread count. */
@Composable
private fun ChatRow(chat: ChatEntity, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AvatarWithGlow(displayName = chat.name, size = 54f, isOnline = chat.isOnline, imageUrl = chat.avatarUrl, onClick = onClick)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(chat.name, color = textWhite, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(chat.lastMessage, color = textGray, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(chat.lastMessageTime, color = textGray, fontSize = 12.sp)
            if (chat.unreadCount > 0) {
                Box(
                    Modifier.padding(top = 4.dp).background(unreadBadgeYellow, CircleShape).padding(horizontal = 7.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text("${chat.unreadCount}", color = unreadBadgeText, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
