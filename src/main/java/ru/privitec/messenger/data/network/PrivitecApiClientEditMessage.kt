/*
 * Sends the new message text and the user id as a JSON PUT to the message's URL on the IO
 * dispatcher, returning whether the server answered with a 2xx status.
 */
package ru.privitec.messenger.data.network

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

internal suspend fun PrivitecApiClient.editMessageBody(id: String, userId: String, content: String): Boolean =
    withContext(Dispatchers.IO) {
        val url = "${PrivitecApiClient.BASE_URL}/messages/$id"
        try {
            val json = JsonObject().apply {
                addProperty("userId", userId)
                addProperty("content", content)
            }
            val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val req = Request.Builder().url(url).put(body).build()
            client.newCall(req).execute().use { resp -> resp.isSuccessful }
        } catch (e: Exception) {
            // Any exception, such as a network error, is logged as a warning and returned as false
            // instead of reaching the caller.
            Log.w("PrivitecApi", "Ошибка editMessage: ${e.message}")
            false
        }
    }
