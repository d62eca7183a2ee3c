/*
 * Saves profile fields with a PUT to /auth/profile, adding a bearer token when one is stored for
 * the user. Unlike the story helpers, it throws on failure instead of returning null.
 */
package ru.privitec.messenger.data.network

import kotlin.io.use

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

import ru.privitec.messenger.data.security.AuthSessionStore

suspend fun PrivitecApiClient.updateCloudProfileBody(payload: JSONObject, uid: String) = withContext(Dispatchers.IO) {
    val request = Request.Builder()
        .url("${PrivitecApiClient.BASE_URL}/auth/profile")
        .put(payload.put("userId", uid).toString().toRequestBody(jsonMediaType))
        .apply { appContext?.let { context ->
            AuthSessionStore(context).read(uid)
                ?.let { header("Authorization", "Bearer $it") }
        } }
        .build()
    client.newCall(request).execute().use { response ->
        val body = JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
        if (!response.isSuccessful || body.has("error")) {
            // The message is taken from "message" first, then "error", then the fixed fallback
            // text.
            throw IllegalStateException(body.optString("message", body.optString("error", "Не удалось сохранить профиль")))
        }
    }
}
