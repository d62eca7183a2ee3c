/*
 * Finishes a successful tag save on the UI side. It reloads the chat's members and group details
 * into the given state holders, confirms with a toast, and then passes null to
 * clearShowTagDialogMember.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast

internal suspend fun applyTagSet(
    context: Context,
    isGroup: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    chat: ru.privitec.messenger.data.local.ChatEntity,
    groupNameState: androidx.compose.runtime.MutableState<String>,
    groupDescState: androidx.compose.runtime.MutableState<String>,
    groupAvatarState: androidx.compose.runtime.MutableState<String>,
    groupPrivacy: androidx.compose.runtime.MutableState<String>,
    currentUserId: String?,
    groupMembers: androidx.compose.runtime.MutableState<org.json.JSONArray>,
    isAdmin: androidx.compose.runtime.MutableState<Boolean>,
    showTagDialogMember: androidx.compose.runtime.MutableState<org.json.JSONObject?>,
) {
    // Only the chat, the flags and the group state holders are forwarded here; context and
    // showTagDialogMember are used after this call returns.
    loadMembers(
        isGroup = isGroup, scope = scope, chat = chat,
        groupNameState = groupNameState, groupDescState = groupDescState,
        groupAvatarState = groupAvatarState, groupPrivacy = groupPrivacy,
        currentUserId = currentUserId, groupMembers = groupMembers, isAdmin = isAdmin,
    )
    // Toast.show needs a thread with a Looper; updateCustomTitle calls this function inside
    // withContext(Dispatchers.Main).
    Toast.makeText(context, "Тег установлен!", Toast.LENGTH_SHORT).show()
    clearShowTagDialogMember(showTagDialogMember, null)
}
