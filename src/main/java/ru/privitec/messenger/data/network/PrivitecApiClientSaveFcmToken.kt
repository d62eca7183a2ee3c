/*
 * Registers a user's push token with the server by posting a JSON object with userId and fcmToken
 * to the auth fcm-token endpoint on the IO dispatcher, and reports the outcome as a Boolean.
 */
package ru.privitec.messenger.data.network

import android.util.Log
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Регистрация FCM-токена на сервере.
 */
internal suspend fun PrivitecApiClient.saveFcmTokenBody(userId: String, fcmToken: String): Boolean = withContext(Dispatchers.IO) {
    // Blank input returns false without making a network call.
    if (userId.isBlank() || fcmToken.isBlank()) return@withContext false
    try {
        val json = JsonObject().apply {
            addProperty("userId", userId)
            addProperty("fcmToken", fcmToken)
        }
        val request = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/auth/fcm-token")
            .post(json.toString().toRequestBody(jsonMediaType))
            .build()
        // `use` closes the response after reading its status, and any status outside 2xx gives
        // false.
        client.newCall(request).execute().use { it.isSuccessful }
    } catch (e: Throwable) {
        Log.w("PrivitecApi", "Не удалось зарегистрировать FCM-токен: ${e.message}")
        false
    }
}
