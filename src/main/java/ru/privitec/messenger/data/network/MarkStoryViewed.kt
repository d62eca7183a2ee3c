/*
 * Tells the server that a user viewed a story by POSTing a JSON body that holds the userId to that
 * story's view endpoint.
 */
package ru.privitec.messenger.data.network

import com.google.gson.JsonObject

import java.net.URLEncoder

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun PrivitecApiClient.markStoryViewedBody(storyId: String, userId: String): Boolean {
    return try {
        // Building the body with JsonObject escapes any quotes in userId.
        val body = JsonObject().apply {
            addProperty("userId", userId)
        }
        val encodedId = URLEncoder.encode(storyId, "UTF-8")
        val request = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/social/stories/$encodedId/view")
            .post(body.toString().toRequestBody("application/json".toMediaTypeOrNull()))
            .build()
        // The result is true only for a 2xx status. Network and other exceptions become false, so
        // callers cannot tell why the call failed.
        client.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    } catch (_: Exception) {
        false
    }
}
