/*
 * Uploads a picked image as a group avatar, then saves the returned URL on the chat and applies it
 * in the UI. The upload through PrivitecApiClient comes first. Its URL is then sent in a PUT to
 * the chat detail endpoint, and only a successful response leads to applyGroupAvatar on the main
 * thread. An exception in either step stops the flow with no UI change.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.components.GalleryMediaItem

internal suspend fun uploadGroupAvatar(
    context: Context,
    picked: GalleryMediaItem,
    currentUserId: String,
    chat: ru.privitec.messenger.data.local.ChatEntity,
    onChatUpdated: ((ru.privitec.messenger.data.local.ChatEntity) -> Unit)?,
    groupAvatarState: androidx.compose.runtime.MutableState<String>,
) {
    try {
        val gUrl =
            PrivitecApiClient(context).uploadFile(
                context,
                picked.uri,
                "group_avatar_${System.currentTimeMillis()}.jpg",
                currentUserId,
                { _: Long, _: Long, _: Long -> },
            )
        try {
            val json = org.json.JSONObject().put("avatarUrl", gUrl)
            val req = okhttp3.Request.Builder()
                .url("${PrivitecApiClient.BASE_URL}/chats/detail/${chat.id}")
                .put(json.toString().toRequestBody("application/json".toMediaType())).build()
            okhttp3.OkHttpClient().newCall(req).execute().use {
                if (it.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        applyGroupAvatar(gUrl, onChatUpdated, chat, context, groupAvatarState)
                    }
                }
            }
        } catch (_: Exception) {
        }
    } catch (_: Exception) {
    }
}
