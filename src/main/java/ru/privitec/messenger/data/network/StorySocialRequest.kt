/*
 * Sends a GET, POST, PUT or DELETE request to a per-story social endpoint and returns the response
 * parsed as a JSON object. Any failure, including a non-2xx status, returns null.
 */
package ru.privitec.messenger.data.network

import java.net.URLEncoder

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun PrivitecApiClient.storySocialRequestBody(storyId: String, path: String, userId: String, method: String, body: JSONObject? = null): JSONObject? =
    withContext(Dispatchers.IO) {
        runCatching {
            // For example, a path of "likes?x=1" gets "&userId=…" appended, while "likes" gets
            // "?userId=…".
            val separator = if (path.contains("?")) "&" else "?"
            val url = "${PrivitecApiClient.BASE_URL}/social/stories/${URLEncoder.encode(storyId, "UTF-8")}/$path${separator}userId=${URLEncoder.encode(userId, "UTF-8")}"
            val request = Request.Builder().url(url)
            // GET and DELETE send no body, and any method other than DELETE, GET or PUT is sent as
            // POST.
            if (method == "DELETE") request.delete() else if (method != "GET") {
                // This mutates the caller's JSONObject, overwriting any userId key it already had.
                val data = (body ?: JSONObject()).put("userId", userId).toString().toRequestBody("application/json".toMediaTypeOrNull())
                if (method == "PUT") request.put(data) else request.post(data)
            }
            client.newCall(request.build()).execute().use { response ->
                check(response.isSuccessful)
                // An empty success body becomes "", which JSONObject rejects, so the result is
                // null.
                JSONObject(response.body?.string().orEmpty())
            }
        }.getOrNull()
    }
