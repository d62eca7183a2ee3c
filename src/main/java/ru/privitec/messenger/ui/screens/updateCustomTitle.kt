/*
 * Saves a member's custom title on the server and, on success, refreshes the members through
 * applyTagSet on the main thread. It builds a JSON body from the requester id and the trimmed tag
 * input, and sends it as a PUT with a new OkHttpClient. Only a successful response leads to any UI
 * change. Any exception thrown while building or sending the request ends the call silently.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ru.privitec.messenger.data.network.PrivitecApiClient

internal suspend fun updateCustomTitle(
    currentUserId: String?,
    chat: ru.privitec.messenger.data.local.ChatEntity,
    targetId: String,
    customTagInput: androidx.compose.runtime.MutableState<String>,
    context: Context,
    isGroup: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    groupNameState: androidx.compose.runtime.MutableState<String>,
    groupDescState: androidx.compose.runtime.MutableState<String>,
    groupAvatarState: androidx.compose.runtime.MutableState<String>,
    groupPrivacy: androidx.compose.runtime.MutableState<String>,
    groupMembers: androidx.compose.runtime.MutableState<org.json.JSONArray>,
    isAdmin: androidx.compose.runtime.MutableState<Boolean>,
    showTagDialogMember: androidx.compose.runtime.MutableState<org.json.JSONObject?>,
) {
    try {
        // When currentUserId is null, JSONObject.put removes the key, so the body then carries
        // only customTitle.
        val json = org.json.JSONObject().put("requesterId", currentUserId)
            .put("customTitle", readCustomTagInput(customTagInput).trim())
        val req = okhttp3.Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/chats/${chat.id}/members/$targetId/title")
            .put(json.toString().toRequestBody("application/json".toMediaType())).build()
        // execute() blocks the current thread until the response arrives, and use closes the
        // response on every path.
        okhttp3.OkHttpClient().newCall(req).execute().use {
            if (it.isSuccessful) {
                withContext(Dispatchers.Main) {
                    applyTagSet(
                        context, isGroup, scope, chat,
                        groupNameState, groupDescState, groupAvatarState, groupPrivacy,
                        currentUserId, groupMembers, isAdmin, showTagDialogMember,
                    )
                }
            }
        }
    } catch (_: Exception) {
    }
}
