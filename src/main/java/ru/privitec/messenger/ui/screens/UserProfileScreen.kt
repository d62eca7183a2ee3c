/*
 * Shows a chat partner's or a group's profile over the conversation and loads its data in the
 * background. UserProfileScreen keeps the profile and group state in remembered holders, most
 * keyed by chat.id. It starts loadMembers for a group or loadUserProfile otherwise, and passes the
 * holders to UserProfileContent, the member rows, the settings panel and the avatar picker, which
 * write back into them. Name and avatar edits go through chatUpdated. The overlays are stacked in
 * one Box after the scrolling column and appear when their state becomes non-null or true.
 */
package ru.privitec.messenger.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.PrivitecBlockManager
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.components.ChatSharedMediaDialog
import ru.privitec.messenger.ui.components.PrivitecMediaViewerDialog
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * Профиль собеседника или группы поверх переписки. Шапка и действия — UserProfileContent; у группы
 * участники с ролями и тегами, панель настроек (GroupSettingsPanel) и смена аватарки; общие медиа чата.
 */
@Composable
fun UserProfileScreen(
    chat: ChatEntity,
    viewModel: MessengerViewModel,
    onBackClick: () -> Unit,
    onStartCall: () -> Unit,
    onChatUpdated: (ChatEntity) -> Unit = {},
) {
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Until the profile loads this is an empty string. The load effect is keyed on it, so it runs
    // again once the real id arrives.
    val currentUserId = viewModel.userProfile.collectAsState().value?.id.orEmpty()
    val blockedIds by PrivitecBlockManager.blockedUserIds.collectAsState()
    // Группу список чатов помечает телефоном «Группа»
    val isGroup = chat.phone == "Группа"
    // Holds the url, type and file name of the media open in the viewer. Null means the viewer is
    // closed.
    val viewer = remember { mutableStateOf<Triple<String, String, String?>?>(null) }
    val viewerName = remember { mutableStateOf("") }
    // Holders keyed by chat.id reset when a different chat is shown. The unkeyed edit drafts below
    // are refilled each time the panel opens.
    val isAdmin = remember(chat.id) { mutableStateOf(false) }
    val showGalleryPicker = remember { mutableStateOf(false) }
    val showEditGroupDialog = remember { mutableStateOf(false) }
    val isSaving = remember { mutableStateOf(false) }
    val groupAvatarState = remember(chat.id) { mutableStateOf(chat.avatarUrl.orEmpty()) }
    val groupNameState = remember(chat.id) { mutableStateOf(chat.name) }
    val groupDescState = remember(chat.id) { mutableStateOf("") }
    // "OPEN" is only the starting value until the server info arrives. The panel compares it
    // against "CLOSED".
    val groupPrivacy = remember(chat.id) { mutableStateOf("OPEN") }
    val profileFrame = remember(chat.id) { mutableStateOf(chat.equippedFrame) }
    val groupMembers = remember(chat.id) { mutableStateOf(JSONArray()) }
    // The drafts are separate from the shown values, so leaving the panel without saving leaves
    // the displayed name and description unchanged.
    val editName = remember { mutableStateOf("") }
    val editDesc = remember { mutableStateOf("") }
    val editClosed = remember { mutableStateOf(false) }
    val showTagDialogMember = remember { mutableStateOf<JSONObject?>(null) }
    val customTagInput = remember { mutableStateOf("") }
    val sharedMedia = remember { mutableStateOf<List<MessageEntity>?>(null) }
    // Strips any leading @, maps blank to null, then adds a single @ back. For example, "@user1"
    // and "user1" both become "@user1", and "" becomes null.
    val username = chat.username.removePrefix("@").takeIf { it.isNotBlank() }?.let { "@$it" }
    // A group's link uses its chat id, while a person's link uses the username without the @.
    val link = "https://profiles.example/@${if (isGroup) chat.id else chat.username.removePrefix("@")}"
    // Новые имя и фото группы — и в строку чата аккаунта: список чатов и шапка переписки показывают их сразу
    val chatUpdated: (ChatEntity) -> Unit = { scope.launch { viewModel.repository.updateChatInfo(it) }; onChatUpdated(it) }

    LaunchedEffect(chat.id, currentUserId) {
        // loadMembers launches its own coroutine and returns at once. The user profile instead
        // loads on IO inside the effect, so it is cancelled when a key changes.
        if (isGroup) loadMembers(isGroup, scope, chat, groupNameState, groupDescState, groupAvatarState, groupPrivacy, currentUserId, groupMembers, isAdmin)
        else withContext(Dispatchers.IO) { loadUserProfile(chat, currentUserId, profileFrame, groupAvatarState) }
    }
    // Панель настроек открывается с тем, что показано сейчас
    LaunchedEffect(showEditGroupDialog.value) {
        // The drafts are copied only when the panel opens, so recompositions while it is open do
        // not overwrite what the user typed.
        if (showEditGroupDialog.value) {
            editName.value = groupNameState.value
            editDesc.value = groupDescState.value
            editClosed.value = groupPrivacy.value == "CLOSED"
        }
    }

    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        // The whole profile scrolls as one column. Members are laid out by a plain loop, so every
        // member is composed at once.
        Column(Modifier.fillMaxSize().statusBarsPadding().verticalScroll(rememberScrollState())) {
            IconButton(onClick = onBackClick) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = textWhite)
            }
            // UserProfileContent returns a composable function that is invoked right away.
            UserProfileContent(
                isGroup, viewer, username, clipboard, context, isAdmin, showGalleryPicker, groupAvatarState,
                groupNameState, viewerName, chat, profileFrame, groupPrivacy, onBackClick, onStartCall, link, showEditGroupDialog
            )()
            if (isGroup) {
                if (groupDescState.value.isNotBlank()) {
                    Text(groupDescState.value, color = textGray, fontSize = 14.sp, modifier = Modifier.padding(horizontal = 24.dp))
                }
                Text(
                    "Участники · ${groupMembers.value.length()}", color = neonYellow, fontSize = 13.sp,
                    fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 24.dp, top = 16.dp)
                )
                // Each entry must be a JSON object, or getJSONObject throws during composition.
                for (i in 0 until groupMembers.value.length()) {
                    val member = groupMembers.value.getJSONObject(i)
                    // optString gives empty strings for missing fields. A blank custom title is
                    // passed as null.
                    UserProfileMemberContent(
                        member.optString("avatarUrl"), member.optString("name"), member, member.optString("role"),
                        member.optString("customTitle").takeIf { it.isNotBlank() }, isAdmin, showTagDialogMember, customTagInput
                    )
                }
            } else {
                // The label follows the blockedIds flow, so it flips once the block manager emits
                // the new set.
                TextButton(onClick = { PrivitecBlockManager.toggleBlock(context, chat.id) }, modifier = Modifier.padding(horizontal = 16.dp)) {
                    Text(if (chat.id in blockedIds) "Разблокировать" else "Заблокировать", color = Color(0xFFFF5252))
                }
            }
            // Shared media is fetched only on click. The non-null result opens the media dialog
            // below.
            TextButton(
                onClick = { scope.launch { sharedMedia.value = viewModel.getSharedMediaMessages(chat.id) } },
                modifier = Modifier.padding(horizontal = 16.dp)
            ) { Text("Медиа, файлы и ссылки", color = neonYellow) }
        }

        if (showEditGroupDialog.value) {
            // Back closes the panel only when no save is running. This handler exists only while
            // the panel is shown.
            BackHandler { if (!isSaving.value) showEditGroupDialog.value = false }
            Surface(Modifier.fillMaxSize(), color = Color(0xFF0E0F14)) {
                GroupSettingsPanel(
                    scope, chat, context, isSaving, showEditGroupDialog, showGalleryPicker, groupAvatarState,
                    editName, editDesc, editClosed, groupNameState, groupDescState, groupPrivacy, chatUpdated
                )()
            }
        }
        AnimatedVisibility(showGalleryPicker.value) {
            GroupAvatarGalleryPicker(scope, context, currentUserId, chat, chatUpdated, showGalleryPicker, groupAvatarState)
        }
        showTagDialogMember.value?.let { member ->
            AlertDialog(
                onDismissRequest = { showTagDialogMember.value = null },
                title = { Text("Тег для ${member.optString("name")}") },
                text = {
                    OutlinedTextField(
                        value = customTagInput.value, onValueChange = { customTagInput.value = it },
                        placeholder = { Text("Например: Модератор") }, singleLine = true
                    )
                },
                confirmButton = {
                    TextButton(onClick = {
                        scope.launch(Dispatchers.IO) {
                            // Runs on IO and receives the same group state holders that
                            // loadMembers fills, plus the dialog's own holder.
                            updateCustomTitle(
                                currentUserId, chat, member.optString("userId"), customTagInput, context, isGroup, scope,
                                groupNameState, groupDescState, groupAvatarState, groupPrivacy, groupMembers, isAdmin, showTagDialogMember
                            )
                        }
                    }) { Text("Сохранить") }
                },
                dismissButton = { TextButton(onClick = { showTagDialogMember.value = null }) { Text("Отмена") } }
            )
        }
        sharedMedia.value?.let { messages ->
            ChatSharedMediaDialog(
                messages,
                onDismiss = { sharedMedia.value = null },
                onMediaClick = { url, type, fileName, _ -> viewer.value = Triple(url, type, fileName) },
                onFileClick = { _, url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
            )
        }
        viewer.value?.let { (url, type, fileName) ->
            // Открытое из медиа чата листается по его фото и видео, с их подписями
            val (shown, previous, next) = viewerPlace(sharedMedia.value.orEmpty(), { it.mediaUrl == url }) { viewer.value = Triple(it.mediaUrl.orEmpty(), it.mediaType, it.fileName) }
            // A blank message text is passed as no caption.
            PrivitecMediaViewerDialog(url, type, fileName, shown?.text?.ifBlank { null }, senderName = viewerName.value,
                onPrevious = previous, onNext = next, onDismiss = { viewer.value = null })
        }
    }
}

/**
 * Сведения группы и её участники с сервера; права админа — по роли текущего пользователя.
 * Тихий: при ошибке остаётся то, что показано.
 */
internal fun loadMembers(
    isGroup: Boolean,
    scope: CoroutineScope,
    chat: ChatEntity,
    groupNameState: MutableState<String>,
    groupDescState: MutableState<String>,
    groupAvatarState: MutableState<String>,
    groupPrivacy: MutableState<String>,
    currentUserId: String?,
    groupMembers: MutableState<JSONArray>,
    isAdmin: MutableState<Boolean>,
) {
    // Repeats the caller's group check, so a direct call for a one-to-one chat does nothing.
    if (!isGroup) return
    scope.launch(Dispatchers.IO) {
        // One runCatching wraps both requests. An exception in the detail request, including an
        // empty body failing to parse, also skips the members request. A non-success status only
        // skips that step.
        runCatching {
            val client = OkHttpClient()
            client.newCall(Request.Builder().url("${PrivitecApiClient.BASE_URL}/chats/detail/${chat.id}").build()).execute().use { resp ->
                if (resp.isSuccessful) {
                    val info = JSONObject(resp.body?.string().orEmpty())
                    // The code switches to Main before writing the Compose state holders.
                    withContext(Dispatchers.Main) { applyGroupInfo(info, groupNameState, groupDescState, groupAvatarState, groupPrivacy) }
                }
            }
            client.newCall(Request.Builder().url("${PrivitecApiClient.BASE_URL}/chats/${chat.id}/members").build()).execute().use { resp ->
                if (resp.isSuccessful) {
                    // The members endpoint is expected to return a top-level JSON array.
                    val members = JSONArray(resp.body?.string().orEmpty())
                    // A null current user id becomes "" before applyMembers works out admin
                    // rights.
                    withContext(Dispatchers.Main) { applyMembers(members, currentUserId.orEmpty(), groupMembers, isAdmin) }
                }
            }
        }
    }
}

internal fun updateGroupAvatarState(groupAvatarState: MutableState<String>, url: String) {
    groupAvatarState.value = url
}

internal fun clearShowTagDialogMember(showTagDialogMember: MutableState<JSONObject?>, value: JSONObject?) {
    showTagDialogMember.value = value
}

internal fun readCustomTagInput(customTagInput: MutableState<String>): String = customTagInput.value

/** Кнопка действия в шапке профиля: значок над подписью. */
@Composable
internal fun ProfileBubbleAction(icon: ImageVector, label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier comes before clickable, so sizing such as a weight applies to the
    // whole tappable surface.
    Surface(modifier.clickable(onClick = onClick), shape = RoundedCornerShape(18.dp), color = Color.White.copy(alpha = 0.06f)) {
        Column(Modifier.padding(vertical = 12.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The icon has no description because the label below it names the action.
            Icon(icon, contentDescription = null, tint = neonYellow, modifier = Modifier.size(22.dp))
            Text(label, color = textWhite, fontSize = 12.sp)
        }
    }
}

/** Текст тега участника внутри его плашки. */
@Composable
internal fun UserProfileTagContent(tag: String) {
    Text(tag, color = neonYellow, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
}
