/*
 * Fetches a list of people for a story endpoint on the IO dispatcher and maps each JSON array
 * element to a StoryPerson. Any failure, such as a network error, a non-2xx status, malformed JSON
 * or a missing id, makes the result null instead of throwing.
 */
package ru.privitec.messenger.data.network

import java.net.URLEncoder

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import org.json.JSONArray

suspend fun PrivitecApiClient.storyPeopleBody(path: String, userId: String): List<PrivitecApiClient.StoryPerson>? = withContext(Dispatchers.IO) {
    runCatching {
        // Only userId is URL-encoded, and path is inserted as given.
        val url = "${PrivitecApiClient.BASE_URL}/social/stories/$path?userId=${URLEncoder.encode(userId, "UTF-8")}"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            check(response.isSuccessful)
            val array = JSONArray(response.body?.string().orEmpty())
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                PrivitecApiClient.StoryPerson(
                    id = item.getString("id"),
                    name = item.optString("name", "Пользователь"),
                    avatarUrl = item.optString("avatarUrl").takeIf { url -> url.isNotBlank() && url != "null" },
                    reaction = item.optString("reaction", ""),
                    createdAt = item.optString("createdAt", ""),
                )
            }
        }
    }.getOrNull()
}
