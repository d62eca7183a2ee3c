/*
 * Sends an action on a story to the social stories endpoint and reports success as a Boolean. The
 * JSON body always carries userId, adds emoji only when it is given, and adds audience together
 * with audienceIds only when audience is non-null. The story id is URL-encoded, but action goes
 * into the path as it is.
 */
package ru.privitec.messenger.data.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * POST /social/stories/{id}/{action}; для action == "audience" — PUT.
 * Возвращает true при успехе, false при ошибке.
 */
internal suspend fun PrivitecApiClient.storyActionBody(
    storyId: String,
    action: String,
    userId: String,
    emoji: String? = null,
    audience: String? = null,
    ids: List<String> = emptyList()
): Boolean = withContext(Dispatchers.IO) {
    try {
        val bodyJson = JsonObject().apply {
            addProperty("userId", userId)
            if (emoji != null) addProperty("emoji", emoji)
            if (audience != null) {
                addProperty("audience", audience)
                // ids defaults to empty, so an audience passed without ids sends an empty array.
                add("audienceIds", Gson().toJsonTree(ids))
            }
        }
        val body = bodyJson.toString().toRequestBody("application/json".toMediaTypeOrNull())
        val reqBuilder = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/social/stories/${URLEncoder.encode(storyId, "UTF-8")}/$action")
        if (action == "audience") {
            reqBuilder.put(body)
        } else {
            reqBuilder.post(body)
        }
        // A non-2xx status or any exception gives false, and nothing is logged.
        client.newCall(reqBuilder.build()).execute().use { it.isSuccessful }
    } catch (_: Throwable) { false }
}
