/*
 * Searches users on the server and maps each returned JSON object to a ChatEntity for display. The
 * query is trimmed, stripped of one leading @ and URL-encoded, and the request runs on the IO
 * dispatcher. A non-2xx status, a missing body or an exception all give an empty list, so callers
 * cannot tell a failure from no matches.
 */
package ru.privitec.messenger.data.network

import android.util.Log
import com.google.gson.JsonArray
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.privitec.messenger.data.local.ChatEntity

/** Поиск пользователей через /auth/users/all. */
internal suspend fun PrivitecApiClient.searchUsersBody(query: String): List<ChatEntity> = withContext(Dispatchers.IO) {
    // For example, "  @alice " becomes "@alice" after trim and then "alice"; removePrefix drops
    // only a single @.
    val q = query.trim().removePrefix("@")
    if (q.isBlank()) return@withContext emptyList()
    val url = "${PrivitecApiClient.BASE_URL}/auth/users/all?search=${URLEncoder.encode(q, "UTF-8")}"
    try {
        val request = Request.Builder().url(url).addHeader("User-Agent", "PrivitecAndroid/2.5").build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@use emptyList()
            val body = response.body?.string() ?: return@use emptyList()
            val arr = gson.fromJson(body, JsonArray::class.java)
            val out = mutableListOf<ChatEntity>()
            for (i in 0 until arr.size()) {
                val user = arr.get(i).asJsonObject
                // Entries whose id gives null are skipped; every other field falls back to a
                // default when absent.
                val userId = user.get("id").asSafeString() ?: continue
                val name = user.get("name")?.asSafeString() ?: "Пользователь"
                val rawUsername = user.get("username")?.asSafeString() ?: ""
                // Normalises the handle to start with exactly one @: "bob" becomes "@bob", "@bob"
                // stays as is, and a blank value stays empty.
                val username = when {
                    rawUsername.isBlank() -> ""
                    rawUsername.startsWith("@") -> rawUsername
                    else -> "@$rawUsername"
                }
                val phone = user.get("phone")?.asSafeString() ?: ""
                val avatar = formatAvatarUrl(user.get("avatarUrl")?.asSafeString())
                // The bio is also used as lastMessage below, so the preview line of a search
                // result shows it.
                val about = user.get("bio")?.asSafeString() ?: "Пользователь PRIVITEC ⚡"
                val statusField = user.get("status")?.asSafeString()
                val rawLastSeen = user.get("lastSeen")?.asSafeString() ?: "был(а) недавно"
                // A user counts as online if status is "online" or lastSeen already reads "в
                // сети"; lastSeen is then set to "в сети" so both fields agree.
                val isOnline = statusField == "online" || rawLastSeen == "в сети"
                val lastSeen = if (isOnline) "в сети" else rawLastSeen
                // accountUserId and lastMessageTime are left empty, and updatedAt records the
                // local time of this search.
                out += ChatEntity(
                    id = userId,
                    accountUserId = "",
                    name = name,
                    username = username,
                    bio = about,
                    avatarUrl = avatar,
                    lastMessage = about,
                    lastMessageTime = "",
                    isOnline = isOnline,
                    lastSeenTime = lastSeen,
                    phone = phone,
                    updatedAt = System.currentTimeMillis()
                )
            }
            out
        }
    } catch (e: Exception) {
        Log.w("PrivitecApi", "Ошибка поиска пользователей на сервере: ${e.message}")
        emptyList()
    }
}
