/*
 * Deletes a story with an HTTP DELETE on the IO dispatcher and reports success only when the
 * status is 2xx and the JSON body confirms a positive "deleted" count.
 */
package ru.privitec.messenger.data.network

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import kotlin.io.use

internal suspend fun PrivitecApiClient.deleteStoryBody(storyId: String, userId: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val encodedStoryId = URLEncoder.encode(storyId, "UTF-8")
        val encodedUserId = URLEncoder.encode(userId, "UTF-8")

        val request = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/social/stories/$encodedStoryId?userId=$encodedUserId")
            .delete()
            .build()

        // A missing "deleted" field counts as 0, and an empty or non-JSON body makes the parse
        // throw, which runCatching turns into false; a 200 with {"deleted":1} gives true, and one
        // with {"deleted":0} gives false.
        client.newCall(request).execute().use { response ->
            response.isSuccessful && response.body?.string()
                ?.let(::JSONObject)
                ?.optInt("deleted", 0)
                ?.let { deleted -> deleted > 0 } == true
        }
    }.getOrDefault(false)
}
