/*
 * Finds a chat's peer and loads that peer's profile with two blocking HTTP calls. The first call
 * reads the chat's member list to choose the peer id. The second fetches the profile for that id
 * and writes the frame and avatar into the two states on the main dispatcher. Because execute()
 * blocks, callers must invoke this off the main thread.
 */
package ru.privitec.messenger.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.network.AvatarUrls
import ru.privitec.messenger.data.network.PrivitecApiClient

/**
 * Подгружает профиль собеседника: аватар и выбранную им оправу.
 * Собеседник — первый участник чата, отличный от текущего пользователя;
 * если такого нет, профиль запрашивается по id чата.
 * Тихий: при ошибке UI-дефолты остаются.
 */
internal suspend fun loadUserProfile(
    chat: ChatEntity,
    myUserId: String?,
    profileFrameState: MutableState<String>,
    groupAvatarState: MutableState<String>
) {
    runCatching {
        val client = OkHttpClient()

        // по умолчанию — профиль по id чата
        var peerId = chat.id

        val membersReq = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/chats/${chat.id}/members")
            .build()
        // use closes the response on every path, including when parsing inside throws.
        client.newCall(membersReq).execute().use { membersResp ->
            if (membersResp.isSuccessful) {
                // ошибка разбора списка участников не мешает запросу профиля
                runCatching {
                    // A missing body becomes "", which JSONArray rejects, so peerId stays the chat
                    // id. With [{userId:"me"},{userId:"u2"}] and myUserId "me", peerId becomes
                    // "u2". A member without userId yields "" from optString and can be chosen,
                    // but getString then throws and peerId is kept.
                    val members = JSONArray(membersResp.body?.string().orEmpty())
                    (0 until members.length()).map { members.getJSONObject(it) }
                        .firstOrNull { it.optString("userId") != myUserId }
                        ?.let { peerId = it.getString("userId") }
                }
            }
        }

        // Uri.encode escapes the id so characters such as & or spaces cannot break the query
        // string.
        val profileReq = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/auth/profile?userId=${Uri.encode(peerId)}")
            .build()
        client.newCall(profileReq).execute().use { profileResp ->
            if (profileResp.isSuccessful) {
                // An empty or non-JSON body throws here and is discarded by the outer runCatching,
                // leaving both states unchanged.
                val profile = JSONObject(profileResp.body?.string().orEmpty())
                // The states are written on the main dispatcher.
                withContext(Dispatchers.Main) {
                    // The frame changes only when the key is present.
                    if (profile.has("equippedFrame"))
                        profileFrameState.value = profile.optString("equippedFrame", "none")
                    // The avatar state changes only when resolve returns a non-null URL; a missing
                    // avatarUrl reaches it as "".
                    AvatarUrls.resolve(profile.optString("avatarUrl"))
                        ?.let { url -> groupAvatarState.value = url }
                }
            }
        }
    }
}
