/*
 * Shows a story's comments in a bottom sheet, where the user can read, page through, post and
 * delete them through PrivitecApiClient. StoryCommentsSheet keeps the list, the paging cursor and
 * the busy flags in Compose state, and every fetch goes through one local load function that holds
 * a Mutex. A keyed effect does the first load and then polls every five seconds, but only while no
 * other fetch, post or delete is running and no older page has been added. Posting reloads the
 * first page, while deleting removes the item from the list without a reload. The top-level
 * helpers at the end do the same paging on MutableState holders passed in by the caller.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.UUID
import ru.privitec.messenger.data.network.PrivitecApiClient

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StoryCommentsSheet(
    storyId: String,
    userId: String,
    onDismiss: () -> Unit,
    onChanged: () -> Unit
) {
    // The client is remembered without a key, so one instance serves the sheet for as long as it
    // stays in composition.
    val api = remember { PrivitecApiClient() }
    val scope = rememberCoroutineScope()
    // Comments and cursor are keyed on storyId, so a new story starts empty. The flags, draft text
    // and request id below are not keyed and carry over to the new story.
    var comments by remember(storyId) { mutableStateOf<List<PrivitecApiClient.StoryComment>>(emptyList()) }
    var next by remember(storyId) { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var posting by remember { mutableStateOf(false) }
    var olderLoaded by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // The id is sent with each post. It changes on every edit and after a successful post, so
    // retrying unchanged text after a failure sends the same id again.
    var requestId by remember { mutableStateOf(UUID.randomUUID().toString()) }
    var error by remember { mutableStateOf<String?>(null) }
    var deleteTarget by remember { mutableStateOf<PrivitecApiClient.StoryComment?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // One lock for the polling, refresh, "show more" and post-reload fetches, so their writes to
    // comments, next and olderLoaded never interleave.
    val loadMutex = remember { Mutex() }
    suspend fun load(
        more: Boolean = false,
        silent: Boolean = false
    ) {
        loadMutex.withLock {
            // The check sits inside the lock because olderLoaded can change while a queued poll
            // waits for it. A silent first-page fetch would replace the merged list and drop the
            // older pages the user has opened.
            if (silent && olderLoaded) return
            if (!silent) loading = true
            // The cursor goes out only when paging, so a plain load always asks for the newest
            // page.
            val page = api.storyComments(storyId, userId, if (more) next else null)
            if (page != null) {
                // distinctBy keeps the first copy, which stops items that moved across a page
                // boundary from repeating. For example, [a, b] plus a page [b, c] gives [a, b, c].
                comments = if (more) {
                    (comments + page.items).distinctBy { it.id }
                } else {
                    page.items
                }
                next = page.nextCursor
                // A full reload sets this back to false, which lets the polling loop resume.
                olderLoaded = more
                error = null
            } else {
                error = "Не удалось загрузить комментарии. Попробуйте ещё раз."
            }
            loading = false
        }
    }
    // The effect restarts when storyId changes and is cancelled when the sheet leaves composition,
    // which also ends the loop at its delay.
    LaunchedEffect(storyId) {
        load()
        // Silently refresh every 5 seconds while nothing else is in progress
        while (true) {
            delay(5_000)
            // A busy tick is skipped rather than queued. The next try comes five seconds later.
            if (!olderLoaded && !loading && !posting && !deleting) {
                load(silent = true)
            }
        }
    }
    // Skipping the partial state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp),
        containerColor = Color(0xF2121318),
        scrimColor = Color.Black.copy(alpha = 0.65f)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.75f)
                .imePadding()
                .navigationBarsPadding()
                .padding(horizontal = 14.dp)
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        "Комментарии",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        "Видны всем зрителям этой истории",
                        color = Color.Gray,
                        fontSize = 11.sp
                    )
                }
                IconButton(
                    onClick = {
                        scope.launch {
                            // The parent hears about the change before the reload starts. Because
                            // load() runs with more = false, it also sets olderLoaded back to
                            // false.
                            onChanged()
                            load()
                        }
                    },
                    enabled = !loading && !posting
                ) {
                    Icon(
                        Icons.Default.Refresh,
                        null,
                        tint = Color(0xFFFFD700)
                    )
                }
                IconButton(
                    onClick = onDismiss
                ) {
                    Icon(Icons.Default.Close, null, tint = Color.Gray)
                }
            }
            if (loading) {
                LinearProgressIndicator(
                    Modifier.fillMaxWidth(),
                    color = Color(0xFFFFE600)
                )
            }
            error?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp
                )
            }
            // The empty-state text shows only when there is no error. A failed first load shows
            // the error above an empty list instead.
            if (!loading && comments.isEmpty() && error == null) {
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        "Пока нет комментариев. Напишите первым!",
                        color = Color.Gray,
                        fontSize = 13.sp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Keys must be unique in a LazyColumn. Appended pages are made unique by the
                    // distinctBy merge in load, while the first page is used as it arrives.
                    items(comments, key = { it.id }) { comment ->
                        StoryCommentItem(
                            comment = comment,
                            deleting = deleting,
                            onDelete = { deleteTarget = it }
                        )
                    }
                    // The footer appears only while the server has returned a cursor. A page with
                    // no nextCursor removes it.
                    if (next != null) {
                        item {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Center
                            ) {
                                TextButton(
                                    onClick = { scope.launch { load(more = true) } },
                                    enabled = !loading
                                ) {
                                    Text("Показать ещё", color = Color(0xFFFFD700))
                                }
                            }
                        }
                    }
                }
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.White.copy(alpha = 0.06f))
                    .border(1.dp, Color.White.copy(alpha = 0.15f), RoundedCornerShape(24.dp))
                    .padding(horizontal = 12.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Typing is capped at 2,000 characters, and every change gets a fresh request id,
                // so an edited text never reuses an earlier id.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it.take(2_000)
                        requestId = UUID.randomUUID().toString()
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !posting,
                    placeholder = { Text("Написать в историю…", color = Color.Gray) },
                    maxLines = 3,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White,
                        unfocusedTextColor = Color.White,
                        focusedBorderColor = Color.Transparent,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
                IconButton(
                    onClick = {
                        posting = true
                        scope.launch {
                            // The text is trimmed when sent. The enable check (text.isNotBlank)
                            // means it is never empty here.
                            val ok = api.addStoryComment(
                                storyId,
                                userId,
                                text.trim(),
                                requestId
                            )
                            posting = false
                            if (ok) {
                                text = ""
                                requestId = UUID.randomUUID().toString()
                                // Clearing olderLoaded before the reload drops any older pages, so
                                // the new comment shows up on the fresh first page.
                                olderLoaded = false
                                onChanged()
                                load()
                            } else {
                                // On failure the draft and its request id are kept, so pressing
                                // send again retries the same post.
                                error = "Не удалось отправить комментарий. Повторите попытку."
                            }
                        }
                    },
                    enabled = text.isNotBlank() && !posting
                ) {
                    if (posting) {
                        CircularProgressIndicator(
                            Modifier.size(18.dp),
                            strokeWidth = 2.dp,
                            color = Color(0xFFFFD700)
                        )
                    } else {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            "Отправить",
                            tint = if (text.isNotBlank()) {
                                Color(0xFFFFD700)
                            } else {
                                Color.Gray
                            }
                        )
                    }
                }
            }
        }
    }
    // The dialog stays open while deleteTarget is set. A tap outside closes it only when no delete
    // is running.
    deleteTarget?.let { comment ->
        AlertDialog(
            onDismissRequest = { if (!deleting) deleteTarget = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        deleting = true
                        scope.launch {
                            // The comment is removed from the list on success without a reload. On
                            // failure the dialog stays open and the error shows in the sheet
                            // behind it.
                            val ok = api.deleteStoryComment(storyId, comment.id, userId)
                            deleting = false
                            if (ok) {
                                comments = comments.filterNot { it.id == comment.id }
                                deleteTarget = null
                                onChanged()
                            } else {
                                error = "Не удалось удалить комментарий."
                            }
                        }
                    },
                    enabled = !deleting
                ) {
                    if (deleting) {
                        // Three animated dots replace the label while the delete call runs.
                        StoryDotsLoader(size = 7.dp, active = true)
                    } else {
                        Text("Удалить", color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { deleteTarget = null },
                    enabled = !deleting
                ) { Text("Отмена") }
            },
            title = { Text("Удалить комментарий?") },
            text = {
                Text(comment.text.take(180))
            }
        )
    }
}

/**
 * Draws one comment row: the avatar from the name and avatarUrl, then the bold name and text in a
 * column that takes up the rest of the width.
 */
@Composable
private fun StoryCommentItem(
    comment: PrivitecApiClient.StoryComment,
    deleting: Boolean,
    onDelete: (PrivitecApiClient.StoryComment) -> Unit
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        AvatarWithGlow(comment.name, size = 32f, imageUrl = comment.avatarUrl)
        Column(
            Modifier
                .weight(1f)
                .padding(start = 10.dp)
        ) {
            Text(comment.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(comment.text, color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp)
        }
        // Only the author of the comment and the author of the story may delete it.
        if (comment.canDelete) {
            // Passes the comment up so the sheet can set it as the delete target. The button is
            // disabled while any delete is running.
            IconButton(onClick = { onDelete(comment) }, enabled = !deleting) {
                Icon(Icons.Default.Delete, "Удалить комментарий", tint = Color.Gray)
            }
        }
    }
}

/** Три точки, мигающие по очереди, пока идёт действие. */
@Composable
private fun StoryDotsLoader(size: Dp, active: Boolean) {
    // phase moves linearly from 0 to 3 every 900 ms, and its integer part picks the bright dot.
    // For example, at 450 ms phase is 1.5, so dot 1 is lit, and each dot stays lit for about 300
    // ms.
    val transition = rememberInfiniteTransition(label = "dots")
    val phase by transition.animateFloat(0f, 3f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "phase")
    // The gap between dots is half the dot size, so 7.dp dots are 3.5.dp apart.
    Row(horizontalArrangement = Arrangement.spacedBy(size / 2)) {
        repeat(3) { index ->
            Box(
                Modifier
                    .size(size)
                    .clip(CircleShape)
                    .background(Color(0xFFFFD700).copy(alpha = if (active && phase.toInt() == index) 1f else 0.35f))
            )
        }
    }
}

// The first page (or, with older, the page after nextCursor) under loadMutex; an empty cursor or
// error text means none.
internal suspend fun loadComments(
    loadMutex: Mutex,
    api: PrivitecApiClient,
    storyId: String,
    userId: String,
    olderLoaded: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    nextCursor: MutableState<String>,
    comments: MutableState<List<PrivitecApiClient.StoryComment>>,
    errorMessage: MutableState<String>,
    older: Boolean = false
) {
    // Unlike load in the sheet, there is no silent mode here, so the loading flag is raised on
    // every call.
    loadMutex.withLock {
        loading.value = true
        // An empty cursor turns into null, so older = true with no cursor asks for the first page.
        // It still merges that page and sets olderLoaded to true.
        val page = api.storyComments(storyId, userId, if (older) nextCursor.value.ifEmpty { null } else null)
        if (page != null) {
            // Paging merges and drops repeated ids, keeping the first copy. A plain load replaces
            // the whole list.
            comments.value = if (older) (comments.value + page.items).distinctBy { it.id } else page.items
            nextCursor.value = page.nextCursor.orEmpty()
            olderLoaded.value = older
            errorMessage.value = ""
        } else {
            // The old list and cursor are kept when the fetch fails.
            errorMessage.value = "Не удалось загрузить комментарии. Попробуйте ещё раз."
        }
        loading.value = false
    }
}

/**
 * These one-line accessors read and write the state holders that loadComments and the sheet's
 * handlers use.
 */
internal fun MutableState<Boolean>.readLoading() = value
internal fun MutableState<String>.readText() = value
/**
 * A null id is read as an empty string.
 */
internal fun MutableState<String?>.readRequestId() = value.orEmpty()
internal fun MutableState<String>.writeError(message: String) { value = message }
internal fun MutableState<Boolean>.writePosting(posting: Boolean) { value = posting }
internal fun MutableState<String>.writeText(text: String) { value = text }
internal fun MutableState<String?>.writeRequestId(requestId: String) { value = requestId }
/**
 * Setting a comment here is what makes the delete dialog appear in the sheet.
 */
internal fun writeDeleteTarget(deleteTarget: MutableState<PrivitecApiClient.StoryComment?>, comment: PrivitecApiClient.StoryComment) {
    deleteTarget.value = comment
}

/**
 * Holds the "show more" label as a RowScope composable lambda, with the same text and color as the
 * footer button in the sheet.
 */
internal object StoryCommentsSheetLabels {
    val showMoreLabel: @Composable RowScope.() -> Unit = { Text("Показать ещё", color = Color(0xFFFFD700)) }
}
