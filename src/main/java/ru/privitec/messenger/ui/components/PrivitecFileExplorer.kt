/*
 * Shows a full-screen file browser that loads a list of entries from one source, chosen from a
 * category, the current folder, a recent view or a query over an index of the whole storage. The
 * chosen entry is sent through callbacks. A one-time background scan fills the index and a live
 * counter, and a second effect reloads the visible list off the main thread whenever any of its
 * inputs changes. Row taps select files or open folders, and back walks up the folder chain. The
 * send button either asks how to send a photo or video, or sends directly after a storage
 * permission check. An empty list offers the system picker, whose result is sent by content URI
 * with its name and size read from the provider.
 */
package ru.privitec.messenger.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Lower-case extensions matched exactly against RealFileItem.extension. File rows use them for
 * icons, and the send button uses them to decide whether the media dialog is offered.
 */
private val photoExtensions = setOf("jpg", "jpeg", "png", "webp", "gif", "heic", "bmp")
private val videoExtensions = setOf("mp4", "mkv", "mov", "3gp", "webm", "avi")

/**
 * Проводник файлов: категории из MediaStore, память телефона по папкам, недавние и поиск по
 * индексу всей памяти. onSendFile(name, path, sizeText) шлёт файл как есть; для фото и видео,
 * если дан onSendMedia(name, path, isVideo), сначала спрашивается, как отправить.
 */
@Composable
fun PrivitecFileExplorer(
    onDismiss: () -> Unit,
    onSendFile: (String, String, String) -> Unit,
    onSendMedia: ((String, String, Boolean) -> Unit)? = null,
) {
    val context = LocalContext.current
    val keyboard = LocalSoftwareKeyboardController.current
    // Root for both folder browsing and the index scan. Back navigation never climbs above it.
    val storageRoot = remember { Environment.getExternalStorageDirectory() }
    val selectedCategory = remember { mutableStateOf(FileCategory.STORAGE) }
    val searchQuery = remember { mutableStateOf("") }
    val isRecentMode = remember { mutableStateOf(false) }
    // Empty until the scan finishes, then filled once.
    val allIndexedFiles = remember { mutableStateOf<List<RealFileItem>>(emptyList()) }
    val currentDirectory = remember { mutableStateOf(storageRoot) }
    val selectedFile = remember { mutableStateOf<RealFileItem?>(null) }
    val showMediaSendTypeDialog = remember { mutableStateOf<RealFileItem?>(null) }
    // Send action parked while the legacy permission prompt is open. The launcher callback runs it
    // only on grant and clears it either way.
    val pendingLegacySend = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Starts true so the header shows the indexing counter from the first frame.
    val indexing = remember { mutableStateOf(true) }
    // Handed to the scan as a state object, so the header can show the count while the scan is
    // still running.
    val indexCount = remember { mutableIntStateOf(0) }
    var files by remember { mutableStateOf<List<RealFileItem>>(emptyList()) }

    // A denial silently drops the parked send. The explorer stays open with the file still
    // selected.
    val legacyStoragePermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) pendingLegacySend.value?.invoke()
        pendingLegacySend.value = null
    }
    val systemPickerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // Fallbacks used when the query fails, returns no row or lacks a column: name "file"
            // and size 0.
            var name = "file"
            var size = 0L
            // Errors from the provider are swallowed, so the file is still sent with whatever name
            // and size were read.
            runCatching {
                context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                    if (c.moveToFirst()) {
                        val nameCol = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        val sizeCol = c.getColumnIndex(OpenableColumns.SIZE)
                        // getColumnIndex returns -1 for a missing column. A null display name
                        // keeps the current name.
                        if (nameCol >= 0) name = c.getString(nameCol) ?: name
                        if (sizeCol >= 0) size = c.getLong(sizeCol)
                    }
                }
            }
            // Sends the content URI string as the path, whereas files picked from the list send an
            // absolute file path.
            onSendFile(name, uri.toString(), formatFileSize(size))
            onDismiss()
        }
    }

    // Back climbs one folder only in plain folder view below the root, for example from
    // root/Download/Docs to root/Download, and clears the selection made there. In every other
    // case, including the root itself, recent mode or another category, it closes the explorer.
    BackHandler {
        if (selectedCategory.value == FileCategory.STORAGE && !isRecentMode.value && currentDirectory.value != storageRoot) {
            // A missing parent falls back to the root instead of null.
            currentDirectory.value = currentDirectory.value.parentFile ?: storageRoot
            selectedFile.value = null
        } else onDismiss()
    }

    // Keyed on a remembered value, so the scan runs once per entry into composition. Indexing
    // becomes false only after the IO work returns.
    LaunchedEffect(storageRoot) {
        allIndexedFiles.value = withContext(Dispatchers.IO) { scanStorageFiles(storageRoot, indexCount) }
        indexing.value = false
    }

    // A change to any of the five keys cancels the running load and starts a new one, so a result
    // for an old query or folder is never written over the current list.
    LaunchedEffect(selectedCategory.value, searchQuery.value, isRecentMode.value, currentDirectory.value, allIndexedFiles.value) {
        files = withContext(Dispatchers.IO) {
            // State objects are passed rather than values, so the loader reads all inputs itself.
            loadFileList(context, selectedCategory, searchQuery, isRecentMode, allIndexedFiles, currentDirectory)
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFF070707)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The toolbar arrow always closes the explorer, unlike system back, which may step
                // up a folder.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = textWhite)
                }
                Column(modifier = Modifier.weight(1f)) {
                    Text("Файлы", color = textWhite, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (indexing.value) {
                        Text("Индексация памяти: ${indexCount.intValue}", color = textGray, fontSize = 11.sp)
                    }
                }
            }
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                placeholder = { Text("Поиск файлов", color = textGray) },
                singleLine = true,
                trailingIcon = if (searchQuery.value.isNotEmpty()) {
                    { SearchClearButton(keyboard, searchQuery) }
                } else null,
                shape = RoundedCornerShape(16.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = textWhite,
                    unfocusedTextColor = textWhite,
                    focusedBorderColor = neonYellow,
                    unfocusedBorderColor = Color(0xFF222222)
                )
            )
            LazyRow(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
                // A category chip counts as active only outside recent mode, because recent mode
                // keeps STORAGE selected underneath.
                items(FileCategory.entries) { category ->
                    CategoryChip(category.title, selectedCategory.value == category && !isRecentMode.value) {
                        selectedCategory.value = category
                        isRecentMode.value = false
                        selectedFile.value = null
                    }
                }
                item {
                    // Recent is a flag layered on STORAGE, not a category of its own. Selection is
                    // cleared because the list is about to change.
                    CategoryChip("🕒 Недавние", isRecentMode.value) {
                        selectedCategory.value = FileCategory.STORAGE
                        isRecentMode.value = true
                        selectedFile.value = null
                    }
                }
            }
            // Path line only in plain folder view with an empty query. For example
            // root/Download/Docs shows "💾 /Download/Docs", and the root itself shows "💾 /".
            if (selectedCategory.value == FileCategory.STORAGE && !isRecentMode.value && searchQuery.value.isBlank()) {
                Text(
                    text = "💾 /" + currentDirectory.value.toRelativeString(storageRoot),
                    color = textGray,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp)
                )
            }
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                if (files.isEmpty()) {
                    // Shown only when the list is empty. It receives the indexing flag and the
                    // system picker launcher as a fallback.
                    item { EmptyFolderContent(systemPickerLauncher, indexing)(this) }
                }
                // Keyed by absolute path, so each path must appear once per list, since duplicate
                // keys make the lazy list throw.
                items(files, key = { it.file.absolutePath }) { item ->
                    val isSelected = selectedFile.value?.file == item.file
                    // The click action gets the folder and selection states, so one tap can either
                    // open a folder or toggle a file's selection.
                    FileRow(item, isSelected, FileItemClick(item, isSelected, currentDirectory, selectedFile))
                }
            }
            // The send button exists only while a file is selected.
            selectedFile.value?.let { file ->
                Button(
                    onClick = {
                        val isVid = file.extension in videoExtensions
                        if (onSendMedia != null && (isVid || file.extension in photoExtensions)) {
                            // Photos and videos open the choice dialog only when onSendMedia was
                            // given. Everything else, including media when it is null, is sent as
                            // a file by absolute path.
                            setSendTypeDialogState(showMediaSendTypeDialog, file)
                        } else {
                            // The send and dismiss run at once or later from the permission
                            // callback, so onDismiss always follows onSendFile.
                            sendAfterStoragePermission(context, legacyStoragePermissionLauncher, pendingLegacySend) {
                                onSendFile(file.name, file.file.absolutePath, file.sizeText)
                                onDismiss()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(12.dp).height(50.dp),
                    shape = RoundedCornerShape(16.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = neonYellow),
                    content = { SendButtonContent(selectedFile)(this) }
                )
            }
        }
    }

    // The confirm slot is empty: sending happens inside the options, which receive both callbacks,
    // the permission launcher and the pending slot.
    showMediaSendTypeDialog.value?.let { file ->
        AlertDialog(
            onDismissRequest = { setSendTypeDialogState(showMediaSendTypeDialog, null) },
            confirmButton = {},
            // Both are called rather than passed: the compiler does not make a class whose supertype
            // is a composable function type into a composable lambda.
            dismissButton = { SendTypeDialogCancelButton(showMediaSendTypeDialog)() },
            title = { Text("Как отправить?", color = textWhite) },
            text = {
                FileSendOptions(
                    file, context, legacyStoragePermissionLauncher, onSendMedia, file.extension in videoExtensions,
                    onDismiss, onSendFile, showMediaSendTypeDialog, pendingLegacySend
                )()
            },
            containerColor = Color(0xFF141414)
        )
    }
}

/**
 * Pill used for categories and the recent view: filled yellow with black text when active, gray
 * otherwise.
 */
@Composable
private fun CategoryChip(title: String, active: Boolean, onClick: () -> Unit) {
    Text(
        text = title,
        color = if (active) Color.Black else textGray,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .padding(horizontal = 4.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(if (active) neonYellow else Color(0xFF1A1A1A))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/**
 * Row for one entry, with an icon chosen in order: folder first, then photo, video and audio
 * extensions, and any other file as a document. Folders show their item count instead of size and
 * date, and a selected row gets a translucent yellow background.
 */
@Composable
private fun FileRow(item: RealFileItem, isSelected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isSelected) neonYellow.copy(alpha = 0.15f) else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = when {
                item.isDirectory -> "📁"
                item.extension in photoExtensions -> FileCategory.PHOTOS.icon
                item.extension in videoExtensions -> FileCategory.VIDEOS.icon
                item.extension in setOf("mp3", "m4a", "ogg", "wav", "aac", "flac", "opus") -> FileCategory.AUDIO.icon
                else -> FileCategory.DOCS.icon
            },
            fontSize = 24.sp
        )
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(item.name, color = textWhite, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = if (item.isDirectory) "Объектов: ${item.itemCount}" else "${item.sizeText} • ${item.dateText}",
                color = textGray,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Single write point for the send-type dialog: a file opens it, null closes it.
 */
internal fun setSendTypeDialogState(state: MutableState<RealFileItem?>, value: RealFileItem?) {
    state.value = value
}

/**
 * Runs action at once, except on Android 9 and older without storage permission: then the action
 * waits in pendingLegacySend until the permission is granted.
 */
internal fun sendAfterStoragePermission(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    pendingLegacySend: MutableState<(() -> Unit)?>,
    action: () -> Unit
) {
    // Android 9 (API 28) is the last version checked, so on newer versions the action runs without
    // asking. When the permission is already granted, old versions also run it at once.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
    ) {
        // A second call while a prompt is pending replaces the parked action, so only the latest
        // one can run.
        pendingLegacySend.value = action
        launcher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    } else {
        action()
    }
}
