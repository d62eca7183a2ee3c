/*
 * Builds a JSON body from the edit-dialog state and sends it with a PUT to the chat's detail
 * endpoint using a blocking OkHttp call. On success, it applies the edits to the screen state and
 * reports an updated chat, both on the main thread. Exceptions go to showSaveError, and isSaving
 * is reset on the main thread afterwards.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.network.PrivitecApiClient

// Sends the edited group details to the server; the saving flag is cleared whatever the outcome.
suspend fun saveChatChanges(
    chat: ChatEntity,
    editName: MutableState<String>,
    editDesc: MutableState<String>,
    editClosed: MutableState<Boolean>,
    context: Context,
    groupNameState: MutableState<String>,
    groupDescState: MutableState<String>,
    groupPrivacy: MutableState<String>,
    showEditGroupDialog: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    onChatUpdated: (ChatEntity) -> Unit,
) {
    try {
        val json = JSONObject()
            .put("name", editName.value)
            .put("description", editDesc.value)
            .put("privacy", if (editClosed.value) "CLOSED" else "OPEN")
        val req = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/chats/detail/${chat.id}")
            .put(json.toString().toRequestBody("application/json".toMediaType())).build()
        // execute() blocks the calling thread, and use closes the response afterwards.
        OkHttpClient().newCall(req).execute().use { resp ->
            if (resp.isSuccessful) {
                withContext(Dispatchers.Main) {
                    saveGroupSettings(editName, editDesc, editClosed, groupNameState, groupDescState, groupPrivacy, showEditGroupDialog, context)
                    // Only the name is carried into the copied chat; the description and privacy
                    // edits are not.
                    onChatUpdated(chat.copy(name = editName.value))
                }
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showSaveError(e, context) }
    } finally {
        withContext(Dispatchers.Main) { finishSaving(isSaving) }
    }
}
