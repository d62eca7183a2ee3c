/*
 * Sends a group-chat creation request on the IO dispatcher and turns the server's reply into a
 * local ChatEntity. The creator is merged into the member list, and the token is attached only
 * when it is present. Every failure path throws an IllegalStateException carrying the server's
 * message or a fallback text.
 */
package ru.privitec.messenger.data.network

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import ru.privitec.messenger.data.local.ChatEntity
import kotlin.io.use

internal suspend fun PrivitecApiClient.createGroupBody(
    creatorId: String,
    memberIds: List<String>,
    name: String,
    accessToken: String?,
): ChatEntity = withContext(Dispatchers.IO) {
    // The creator goes first and duplicates are dropped, so creator "a" with members ["b","a"]
    // sends ["a","b"] and the count below reads 2.
    val allMembers = (listOf(creatorId) + memberIds).distinct()
    val body = JsonObject().apply {
        addProperty("type", "GROUP")
        addProperty("name", name)
        add("memberIds", JsonArray().apply { allMembers.forEach { add(it) } })
    }.toString().toRequestBody(jsonMediaType)
    val requestBuilder = Request.Builder()
        .url("${PrivitecApiClient.BASE_URL}/chats")
        .post(body)
        .addHeader("User-Agent", "PrivitecAndroid/2.5")
    // A null or blank token sends the request without an Authorization header.
    if (!accessToken.isNullOrBlank()) {
        requestBuilder.addHeader("Authorization", "Bearer $accessToken")
    }
    val request = requestBuilder.build()
    client.newCall(request).execute().use { response ->
        if (response.isSuccessful) {
            val root = gson.fromJson(response.body?.string() ?: "", JsonObject::class.java)
            val chatId = asSafeString(root.get("id"))
            // A 2xx reply without a usable id is still treated as a failure, using the reply's
            // "error" field when it has one.
            if (chatId.isNullOrBlank()) {
                val serverError = root.get("error")?.let { asSafeString(it) } ?: "Сервер не создал группу"
                throw IllegalStateException(serverError)
            }
            val chatName = root.get("name")?.let { asSafeString(it) } ?: name
            // The count is taken from the list that was sent, not from the reply, and it fills
            // both lastMessage and lastSeenTime.
            val countText = allMembers.size.toString() + " участников"
            return@withContext ChatEntity(
                id = chatId,
                accountUserId = creatorId,
                name = chatName,
                lastMessage = countText,
                bio = "Групповой чат PRIVITEC ⚡",
                lastSeenTime = countText,
                phone = "Группа",
                updatedAt = System.currentTimeMillis(),
            )
        }
        val errorBody = response.body?.string() ?: ""
        // A body that is not JSON makes the parse throw, runCatching turns that into null, and the
        // code falls through to the status-code message.
        val apiMessage = runCatching { JSONObject(errorBody).optString("message") }.getOrNull()
        if (!apiMessage.isNullOrBlank()) {
            throw IllegalStateException(apiMessage)
        }
        throw IllegalStateException("Не удалось создать группу (код ${response.code})")
    }
}
