/*
 * Loads the stories a user can see and turns each JSON object into a PrivitecStory through
 * parsePrivitecStory. Callers get an empty list for a blank userId, null for an HTTP error or
 * unparsable body, and otherwise the valid stories in server order.
 */
package ru.privitec.messenger.data.network

import android.util.Log

import java.net.URLEncoder

import okhttp3.Request

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun PrivitecApiClient.getStoriesBody(userId: String): List<PrivitecApiClient.PrivitecStory>? {
    // Returns before any encoding or network call, so this case reads as no stories rather than as
    // a failure.
    if (userId.isBlank()) return emptyList()
    return try {
        val encoded = URLEncoder.encode(userId, "UTF-8")
        val url = "${PrivitecApiClient.BASE_URL}/social/stories?userId=$encoded"
        val request = Request.Builder().url(url).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w("PrivitecApi", "Не удалось получить истории: HTTP ${response.code}")
                // This returns from the whole function, and use still closes the response.
                return null
            }
            // A missing body becomes "", so JSONArray throws, and the catch below turns that into
            // null.
            val body = response.body?.string() ?: ""
            val jsonArray = JSONArray(body)
            val stories = mutableListOf<PrivitecApiClient.PrivitecStory>()

            for (i in 0 until jsonArray.length()) {
                // Entries that are not objects, or that parsePrivitecStory rejects, are dropped
                // without failing the whole list.
                val item = jsonArray.optJSONObject(i) ?: continue
                val story = parsePrivitecStory(item) ?: continue
                stories.add(story)
            }

            stories
        }
    } catch (e: Exception) {
        Log.w("PrivitecApi", "Не удалось получить истории: ${e.message}")
        null
    }
}

/**
 * optString uses its fallback only when a key is absent. An explicit JSON null comes back as the
 * text "null", which is filtered out for avatarUrl and username.
 */
private fun parsePrivitecStory(json: JSONObject): PrivitecApiClient.PrivitecStory? {
    // Stories without an absolute media URL are skipped
    val mediaUrl = json.optString("mediaUrl").takeIf {
        it.startsWith("http://") || it.startsWith("https://")
    } ?: return null

    return PrivitecApiClient.PrivitecStory(
        id = json.optString("id"),
        userId = json.optString("userId"),
        name = json.optString("name", "Пользователь"),
        avatarUrl = json.optString("avatarUrl").takeIf { it.isNotBlank() && it != "null" },
        mediaUrl = mediaUrl,
        mediaType = json.optString("mediaType", "IMAGE"),
        caption = json.optString("caption", ""),
        createdAt = json.optString("createdAt", ""),
        viewed = json.optInt("viewed", 0) == 1,
        musicUrl = json.optString("musicUrl").takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        },
        musicStartMs = json.optLong("musicStartMs", 0L),
        musicDurationMs = json.optLong("musicDurationMs", 10000L),
        posterUrl = json.optString("posterUrl").takeIf {
            it.startsWith("http://") || it.startsWith("https://")
        },
        audience = json.optString("audience", "CONTACTS"),
        audienceIds = runCatching {
            // The value is read as text and parsed as an array, so "[\"a\",\"b\"]" gives [a, b].
            // Malformed text yields an empty list and the story is still kept.
            val array = JSONArray(json.optString("audienceIds", "[]"))
            (0 until array.length()).map { array.getString(it) }
        }.getOrDefault(emptyList()),
        myReaction = json.optString("myReaction", ""),
        username = json.optString("username", "").takeIf { it != "null" } ?: "",
    )
}
