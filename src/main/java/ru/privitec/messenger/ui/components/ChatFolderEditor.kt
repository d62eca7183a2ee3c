package ru.privitec.messenger.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.data.folders.ChatFolder
import ru.privitec.messenger.data.folders.folderContactKey
import ru.privitec.messenger.data.folders.folderContains
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textWhite

@Composable
fun ChatFolderEditor(
    folder: ChatFolder?,
    chats: List<ChatEntity>,
    onDismiss: () -> Unit,
    onSave: (String, List<String>) -> Unit,
    onDelete: () -> Unit
) {
    // Keyed on the folder id, so opening a different folder (or null for a new one) resets the
    // name instead of keeping the old draft.
    var name by rememberSaveable(folder?.id) { mutableStateOf(folder?.name ?: "") }
    // Holds chat ids, not stored folder keys. An ArrayList lets rememberSaveable keep it across
    // recreation. On save, a selected chat's contact key is added too, and entries that match no
    // loaded chat are added back.
    var selected by rememberSaveable(folder?.id) { mutableStateOf(ArrayList(chats.filter { folder != null && folder.folderContains(it) }.map { it.id })) }
    // Folder entries that match no loaded chat; they are kept when the folder is saved
    val hidden = remember(folder?.id) { folder?.chatIds.orEmpty().filter { key -> chats.none { it.id == key || it.folderContactKey() == key } } }
    var confirmDelete by remember { mutableStateOf(false) }

    // The save button receives the trimmed name and a key list with duplicates removed. It stays
    // disabled while the name is blank.
    AdaptiveEditorDialog(
        onDismiss = onDismiss,
        bottomBar = {
            Button(
                onClick = { onSave(name.trim(), (hidden + selected + chats.filter { it.id in selected }.mapNotNull { it.folderContactKey() }).distinct()) },
                enabled = name.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = neonYellow, contentColor = Color.Black)
            ) { Icon(Icons.Rounded.Folder, null); Spacer(Modifier.width(8.dp)); Text(if (folder == null) "Создать" else "Сохранить") }
        }
    ) {
        item { FolderActions(folder, onDismiss, { confirmDelete = true }) }
        item { ChatFolderName(name) { name = it } }
        // The list is copied before toggling. Mutating the list already held by the state would
        // leave the value unchanged, so nothing would recompose.
        item { ChatFolderSelection(selected) { folderChatId -> selected = ArrayList(selected).also { if (folderChatId in it) it.remove(folderChatId) else it.add(folderChatId) } } }
        // Keying rows by chat id keeps each row's identity when the chat list reorders.
        items(chats, key = { it.id }) { chat -> ChatFolderItem(chat, selected) }
    }

    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = onDelete) { Text("Удалить", color = Color(0xFFFF6B6B)) } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        title = { Text("Удалить папку?") },
        text = { Text("Папка будет удалена") }
    )
}

@Composable
fun FolderGlassTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Press feedback comes only from this scale, since the click has no indication. A damping
    // ratio below 1 gives a small bounce back to 1.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) 0.94f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 450f),
        label = "folder-press"
    )
    val tint by animateColorAsState(
        targetValue = if (selected) neonYellow.copy(alpha = 0.22f) else Color.White.copy(alpha = 0.06f),
        label = "folder-tint"
    )
    val shape = CircleShape
    // Scaling in graphicsLayer does not change the measured size, so the neighbouring tabs do not
    // shift while a tab is pressed.
    Box(
        modifier = Modifier
            .graphicsLayer {
                scaleX = pressScale
                scaleY = pressScale
            }
            .widthIn(max = 220.dp)
            .heightIn(min = 42.dp)
            .clip(shape)
            .background(
                brush = Brush.verticalGradient(listOf(Color.White.copy(alpha = 0.13f), tint))
            )
            .border(
                width = 1.dp,
                color = if (selected) neonYellow.copy(alpha = 0.65f) else Color.White.copy(alpha = 0.22f),
                shape = shape
            )
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .padding(horizontal = 18.dp, vertical = 11.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            label,
            color = if (selected) neonYellow else textWhite,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
