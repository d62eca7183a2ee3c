/*
 * Sends requests to the account sign-in endpoints under /auth/flow and turns the replies into
 * JSON, attaching a Bearer token that AuthSessionStore keeps per user id. call() handles the
 * general flow: it sends a GET, or a POST when a body is given, and maps HTTP failures to
 * exceptions carrying a readable message. inbox() is stricter and will not send a request at all
 * without a stored token.
 */
package ru.privitec.messenger.data.network

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import ru.privitec.messenger.data.security.AuthSessionStore

/** Тот же HTTPS, что и у мессенджера, но с Bearer-сессией аккаунта. */
class SecureAuthClient(context: Context) {
    private val store = AuthSessionStore(context)
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * A failure while reading the store counts the same as a missing or blank token, so this
     * reports false instead of throwing.
     */
    fun hasSession(userId: String): Boolean = runCatching { !store.read(userId).isNullOrBlank() }.getOrDefault(false)

    suspend fun call(path: String, body: JSONObject? = null, userId: String? = null): JSONObject = withContext(Dispatchers.IO) {
        val url = "${PrivitecApiClient.BASE_URL}/auth/flow/$path".toHttpUrlOrNull()?.newBuilder()
            ?: error("Некорректный URL")
        // The userId parameter is skipped when the path already carries one, so the query never
        // holds it twice.
        if (userId != null && !path.contains("userId=")) url.addQueryParameter("userId", userId)
        val requestBuilder = Request.Builder().url(url.build())
        body?.let { requestBuilder.post(it.toString().toRequestBody("application/json".toMediaType())) }
        // The Authorization header is sent only when a userId is given and its stored token is not
        // blank; otherwise the request goes out without it.
        val bearer = userId?.let { store.read(it) }
        if (!bearer.isNullOrBlank()) requestBuilder.header("Authorization", "Bearer $bearer")
        client.newCall(requestBuilder.build()).execute().use { response ->
            val root = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrNull()
            // The body is parsed before the status check so a server message can be shown. A 401
            // becomes AccountSessionRequired only for per-user calls or the "status" path; any
            // other 401 falls through to the generic error below.
            if (response.code == 401 && (userId != null || path == "status")) throw AccountSessionRequired()
            if (!response.isSuccessful) error(root?.optString("message")?.takeIf { it.isNotBlank() }
                ?: "Сервис входа недоступен (код ${response.code}). Повторите позже.")
            // A 2xx reply whose body is not a JSON object still fails here.
            root ?: error("Сервер вернул неверный ответ. Повторите позже.")
        }
    }

    suspend fun inbox(userId: String): JSONArray = withContext(Dispatchers.IO) {
        // Unlike call(), a missing token fails at once and no request is sent.
        val bearer = store.read(userId) ?: error("Для кодов входа войдите в этот аккаунт заново через новый экран авторизации")
        val request = Request.Builder()
            .url("${PrivitecApiClient.BASE_URL}/auth/flow/inbox")
            .header("Authorization", "Bearer $bearer")
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Сеанс истёк. Войдите в аккаунт заново.")
            JSONArray(response.body?.string().orEmpty())
        }
    }
}
