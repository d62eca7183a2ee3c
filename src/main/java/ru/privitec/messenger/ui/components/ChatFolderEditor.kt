/*
 * Compose UI for creating or editing a chat folder in a full-width dialog, plus a pill-shaped tab
 * composable. ChatFolderEditor keeps the folder name and the list of selected chat ids as state
 * keyed by the folder id. It passes a LazyListScope builder into AdaptiveEditorDialog, which shows
 * a header, a name field, a counter and one checkable row per chat. The save button in the bottom
 * bar merges the selected ids with their contact keys and with stored entries that match no loaded
 * chat. Delete only raises a confirmation AlertDialog, whose confirm button calls onDelete.
 */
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.privitec.messenger.data.folders.ChatFolder
import ru.privitec.messenger.data.folders.folderContactKey
import ru.privitec.messenger.data.folders.folderContains
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

@Composable
fun ChatFolderEditor(
    folder: ChatFolder?,
    chats: List<ChatEntity>,
    onDismiss: () -> Unit,
    onSave: (String, List<String>) -> Unit,
    onDelete: () -> Unit
) {
    // Keyed by folder?.id, so opening a different folder resets the text. A new folder starts
    // empty, which keeps the save button disabled until a non-blank name is typed.
    var name by rememberSaveable(folder?.id) { mutableStateOf(folder?.name ?: "") }
    // Only chats that folderContains reports as members of the folder start selected, stored by
    // chat id, so a new folder starts with nothing selected.
    var selected by rememberSaveable(folder?.id) { mutableStateOf(ArrayList(chats.filter { folder != null && folderContains(folder, it) }.map { it.id })) }
    // Folder entries that match no loaded chat; they are kept when the folder is saved
    val hidden = remember(folder?.id) { folder?.chatIds.orEmpty().filter { key -> chats.none { it.id == key || folderContactKey(it) == key } } }
    // Plain remember rather than rememberSaveable, so a pending delete confirmation is not kept
    // when saved state is restored.
    var confirmDelete by remember { mutableStateOf(false) }

    // The save button builds the stored list as hidden entries, then selected ids, then the
    // contact keys of selected chats, with duplicates removed. Example: hidden ["x"], selected
    // ["a","b"], and chat "a" has contact key "k" while "b" has none; onSave receives
    // ["x","a","b","k"]. mapNotNull drops chats whose folderContactKey is null, and the name is
    // trimmed before it is passed on.
    AdaptiveEditorDialog(
        onDismiss = onDismiss,
        bottomBar = {
            Button(
                onClick = { onSave(name.trim(), (hidden + selected + chats.filter { it.id in selected }.mapNotNull { folderContactKey(it) }).distinct()) },
                enabled = name.isNotBlank(),
                modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(containerColor = neonYellow, contentColor = Color.Black)
            ) { Icon(Icons.Rounded.Folder, null); Spacer(Modifier.width(8.dp)); Text(if (folder == null) "Создать" else "Сохранить") }
        }
    ) {
        // The header's delete button only sets confirmDelete; the actual deletion waits for the
        // AlertDialog below.
        item { FolderActions(folder, onDismiss, { confirmDelete = true }) }
        item { ChatFolderName(name) { name = it } }
        // Copies the list, adds the id if absent or removes it if present, and assigns the copy
        // back. Because a new instance is assigned, Compose sees a state change and recomposes the
        // counter and the checkboxes.
        val toggle: (String) -> Unit = { folderChatId -> selected = ArrayList(selected).also { if (folderChatId in it) it.remove(folderChatId) else it.add(folderChatId) } }
        item { ChatFolderSelection(selected) }
        // Each row is keyed by chat id; LazyColumn throws if two chats share an id.
        items(chats, key = { it.id }) { chat -> ChatFolderItem(chat, selected, toggle) }
    }

    // Tapping outside the dialog or pressing Cancel only clears the flag; the confirm button hands
    // control to onDelete.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        confirmButton = { TextButton(onClick = onDelete) { Text("Удалить", color = Color(0xFFFF6B6B)) } },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена") } },
        title = { Text("Удалить папку?") },
        text = { Text("Папка будет удалена") }
    )
}

/**
 * A press on the tab shrinks it to 0.94 scale with a bouncy spring and restores it on release. The
 * selected flag drives the tint, the border and the text colour. Passing indication = null means
 * the scale is the only press feedback.
 */
@Composable
fun FolderGlassTab(label: String, selected: Boolean, onClick: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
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
    Box(
        modifier = Modifier
            .graphicsLayer {
                // Scaling in graphicsLayer changes only how the tab is drawn, not its measured
                // size, so neighbouring tabs do not shift while it is pressed.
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

/** The editor's window: the list scrolls, the bottom bar with the button stays below it. */
@Composable
private fun AdaptiveEditorDialog(onDismiss: () -> Unit, bottomBar: @Composable () -> Unit, content: LazyListScope.() -> Unit) {
    // Turning off the platform default width lets the Surface fill the screen width, capped at
    // 560dp, with 12dp margins.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier.fillMaxWidth().widthIn(max = 560.dp).padding(12.dp),
            shape = RoundedCornerShape(28.dp),
            color = oledBlack
        ) {
            Column {
                // weight(1f, fill = false) lets the list shrink to its content when it is short.
                // When the list is long, it takes only the space left over, so the bottom bar
                // stays visible.
                LazyColumn(Modifier.weight(1f, fill = false), contentPadding = PaddingValues(16.dp), content = content)
                Box(Modifier.padding(16.dp)) { bottomBar() }
            }
        }
    }
}

@Composable
private fun FolderActions(folder: ChatFolder?, onDismiss: () -> Unit, onDelete: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(if (folder == null) "Новая папка" else "Папка", color = textWhite, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
        // The delete icon appears only when an existing folder is being edited.
        if (folder != null) IconButton(onClick = onDelete) { Icon(Icons.Rounded.Delete, "Удалить папку", tint = Color(0xFFFF6B6B)) }
        IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "Закрыть", tint = textWhite) }
    }
}

@Composable
private fun ChatFolderName(name: String, onChange: (String) -> Unit) {
    OutlinedTextField(
        value = name,
        onValueChange = onChange,
        label = { Text("Название папки") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)
    )
}

@Composable
private fun ChatFolderSelection(selected: List<String>) {
    // The count covers only selected chat ids; hidden entries and contact keys added at save time
    // are not counted.
    Text("Чаты · выбрано ${selected.size}", color = textGray, modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun ChatFolderItem(chat: ChatEntity, selected: List<String>, onToggle: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).clickable { onToggle(chat.id) }.padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tapping the avatar toggles the chat too, the same as tapping the row or the checkbox.
        AvatarWithGlow(displayName = chat.name, size = 40f, imageUrl = chat.avatarUrl, onClick = { onToggle(chat.id) })
        Text(chat.name, color = textWhite, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f).padding(horizontal = 12.dp))
        // The checkbox ignores the new checked value and always calls toggle, so selected remains
        // the single source of truth.
        Checkbox(checked = chat.id in selected, onCheckedChange = { onToggle(chat.id) })
    }
}
