/*
 * Fetches a user's chat folders with one GET request and decodes the JSON array with Gson,
 * returning null on a non-2xx status or on any thrown error.
 */
package ru.privitec.messenger.data.network

import com.google.gson.reflect.TypeToken

import java.net.URLEncoder

import okhttp3.Request

import ru.privitec.messenger.data.folders.ChatFolder

internal suspend fun PrivitecApiClient.getChatFoldersBody(userId: String): List<ChatFolder>? {
    return try {
        val encoded = URLEncoder.encode(userId, "UTF-8")
        val url = "${PrivitecApiClient.BASE_URL}/social/chat-folders?userId=$encoded"
        client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) return null
            // An empty body makes Gson return null rather than throw.
            gson.fromJson<List<ChatFolder>>(response.body?.string(), object : TypeToken<List<ChatFolder>>() {}.type)
        }
    } catch (_: Throwable) {
        null
    }
}
