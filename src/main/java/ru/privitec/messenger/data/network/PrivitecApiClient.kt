/*
 * Wraps the messenger server's HTTP API for an Android client, covering sign-in and registration,
 * chats, messages, stories with their social features, chat folders, profiles and a separate
 * archive server. Each suspending method moves to Dispatchers.IO and makes one blocking call
 * through the shared OkHttp client. Many of them pass their arguments, sometimes in a different
 * order, to helper functions such as fetchChatsBody. Most methods turn network, HTTP and parsing
 * failures into false, null or a failed AuthResult, but cloudAvatar, getChatDetails and
 * storyComments can throw to the caller. Per-instance state lives in concurrent maps: premium
 * flags keyed by uid and history flags keyed by "uid:chatId".
 */
package ru.privitec.messenger.data.network

import android.content.Context
import android.net.Uri
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONObject

import ru.privitec.messenger.data.folders.ChatFolder
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.security.AuthSessionStore

class PrivitecApiClient(internal val appContext: Context? = null) {
    companion object {
        private const val TAG = "PrivitecApi"
        // -Dprivitec.server=URL направляет все вызовы на один сервер
        val BASE_URL = System.getProperty("privitec.server") ?: "https://chat-api.example"
        // URL серверной части архивации (сервер 2)
        val ARCHIVE_SERVER_URL = System.getProperty("privitec.server") ?: "https://203.0.113.10:4000"

        /** A path the server gives for a file as its full URL: "/…" under the server, files/ and uploads/ paths as they are, a bare name under uploads/. */
        fun absoluteUrl(rawUrl: String): String = when {
            // Absolute http and https links are checked first and returned unchanged, so a full
            // URL never gets a second host prefix.
            rawUrl.startsWith("https://") || rawUrl.startsWith("http://") -> rawUrl
            rawUrl.startsWith("/") -> "$BASE_URL$rawUrl"
            // Example: "files/a.pdf" becomes BASE_URL + "/files/a.pdf", while the bare name
            // "a.pdf" falls to the last branch and becomes BASE_URL + "/uploads/a.pdf".
            rawUrl.startsWith("files/") || rawUrl.startsWith("uploads/") -> "$BASE_URL/$rawUrl"
            else -> "$BASE_URL/uploads/$rawUrl"
        }
    }



    /**
     * Premium flags are kept only in memory, per client instance, in a concurrent map so callers
     * on different threads can update them safely.
     */
    private val premiumAccounts = ConcurrentHashMap<String, Boolean>()

    fun setPremiumAccount(uid: String, active: Boolean) {
        premiumAccounts[uid] = active
    }

    /**
     * Comparing with true makes an unknown uid and an explicit false give the same answer, false.
     */
    fun isPremiumAccount(uid: String): Boolean = premiumAccounts[uid] == true

    /**
     * Exceptions from the body function are not caught here, and initUser relies on that by
     * wrapping this call in runCatching.
     */
    suspend fun updateCloudProfile(uid: String, payload: JSONObject): Unit = withContext(Dispatchers.IO) {
        updateCloudProfileBody(payload, uid)
    }

    /**
     * Only the avatar field of the profile is used. A non-2xx status fails the check and throws
     * IllegalStateException, and network errors also reach the caller.
     */
    suspend fun cloudAvatar(uid: String): String? = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url("$BASE_URL/auth/profile?userId=${Uri.encode(uid)}").build()).execute().use { response ->
            check(response.isSuccessful) { "Не удалось загрузить профиль" }
            // An empty or missing body becomes "", which JSONObject rejects with a JSONException.
            // A missing avatarUrl reaches AvatarUrls.resolve as "", because optString returns ""
            // when the key is absent.
            val json = JSONObject(response.body?.string().orEmpty())
            AvatarUrls.resolve(json.optString("avatarUrl"))
        }
    }

    /**
     * Every request in this class shares this client, with an 8-second connect timeout and a
     * 10-second read timeout.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    internal val gson = Gson()
    /**
     * Some requests use this JSON type with an explicit UTF-8 charset. Others build
     * "application/json" inline, and OkHttp's toRequestBody then encodes in UTF-8 and adds the
     * charset itself, so both produce the same body.
     */
    internal val jsonMediaType = "application/json; charset=utf-8".toMediaTypeOrNull()

    /**
     * Both history maps are read only through keys of the form "uid:chatId", so anything that
     * writes to them has to build its keys the same way.
     */
    internal val historyResets = ConcurrentHashMap<String, Long>()
    internal val historyAvailable = ConcurrentHashMap<String, Boolean>()
    /**
     * Returns 0 when no reset has been recorded for this user and chat pair.
     */
    fun historyReset(chatId: String, uid: String) = historyResets["$uid:$chatId"] ?: 0L
    /**
     * True only when an entry exists and holds true, so an untouched chat reads as false.
     */
    fun historyFetchSucceeded(chatId: String, uid: String) = historyAvailable["$uid:$chatId"] == true

    // Безопасное чтение строки из JSON-элемента: null, если значение отсутствует или не строковое
    @JvmName("asSafeStringOf") internal fun JsonElement?.asSafeString(): String? = asSafeString(this)
    /**
     * Gson's asString also turns numbers and booleans into text, so an id sent as the number 42
     * comes back as "42". Objects, and arrays that do not hold exactly one element, throw from
     * asString, and the catch turns that into null.
     */
    internal fun asSafeString(element: JsonElement?): String? {
        if (element == null || element.isJsonNull) return null
        return try {
            element.asString
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Registers the device token for push delivery to this user.
     */
    suspend fun saveFcmToken(userId: String, fcmToken: String): Boolean = withContext(Dispatchers.IO) {
        saveFcmTokenBody(userId, fcmToken)
    }

    /**
     * The caller gets the OkHttp Call through onCallCreated and can keep it to cancel the upload.
     * onProgress receives three Long values, which the body function supplies.
     */
    suspend fun uploadFile(
        context: Context,
        source: String,
        fileName: String,
        userId: String,
        onProgress: (Long, Long, Long) -> Unit,
        onCallCreated: (Call) -> Unit = {}
    ): String = withContext(Dispatchers.IO) {
        uploadFileBody(source, context, fileName, userId, onCallCreated, onProgress)
    }

    // Авторизация (Привязана к /auth/login)
    suspend fun login(loginOrPhone: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        // Everything, including request building and JSON parsing, runs inside this try, so any
        // exception becomes a failed AuthResult with a "could not connect" message and is never
        // thrown.
        try {
            val url = "$BASE_URL/auth/login"
            val json = JsonObject().apply {
                addProperty("login", loginOrPhone)
                addProperty("password", password)
            }

            val requestBody = json.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("User-Agent", "PrivitecAndroid/2.5")
                .build()

            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()

                if (response.isSuccessful) {
                    // Gson returns null for an empty body. The root.get call that follows then
                    // throws, and the outer catch handles it.
                    val root = gson.fromJson(bodyStr, JsonObject::class.java)
                    val token = asSafeString(root.get("accessToken"))
                    // The user object is optional. Without it, userId is null and the display
                    // fields fall back to what the caller typed.
                    val userObj = if (root.has("user") && !root.get("user").isJsonNull) root.getAsJsonObject("user") else null

                    // Servers that send "id" take priority, and "_id" is used only when "id" is
                    // missing or null.
                    val userId = asSafeString(userObj?.get("id")) ?: asSafeString(userObj?.get("_id"))
                    val username = asSafeString(userObj?.get("username")) ?: loginOrPhone
                    val name = asSafeString(userObj?.get("name")) ?: username
                    val phone = asSafeString(userObj?.get("phone")) ?: ""

                    val avatarUrl = formatAvatarUrl(asSafeString(userObj?.get("avatarUrl")))
                    val bio = asSafeString(userObj?.get("bio"))

                    // The session is saved only when an id, a token and an application context are
                    // all present. Otherwise the result still reports success but nothing is
                    // saved.
                    if (userId != null && token != null) appContext?.let { AuthSessionStore(it).save(userId, token) }
                    AuthResult(true, token, userId, username, name, phone, avatarUrl, bio, null)
                } else {
                    // The server's "message" field is preferred. A 401 response with no message,
                    // or a body that is not JSON, gives "Ошибка авторизации: код 401".
                    val errorMessage = try {
                        val errRoot = gson.fromJson(bodyStr, JsonObject::class.java)
                        asSafeString(errRoot.get("message")) ?: "Ошибка авторизации: код ${response.code}"
                    } catch (e: Exception) {
                        "Ошибка авторизации: код ${response.code}"
                    }
                    AuthResult(false, errorMessage = errorMessage)
                }
            }
        } catch (e: Exception) {
            // Note that this catch also covers parse failures on a successful response, not only
            // network errors.
            Log.e("PrivitecApi", "Ошибка login: ${e.message}", e)
            AuthResult(false, errorMessage = "Не удалось подключиться к серверу: ${e.message}")
        }
    }

    // Регистрация (Привязана к /auth/register)
    suspend fun register(username: String, name: String, phone: String, password: String): AuthResult = withContext(Dispatchers.IO) {
        try {
            val url = "$BASE_URL/auth/register"
            val json = JsonObject().apply {
                // Only one leading "@" is stripped: "@anna" is sent as "anna", and "@@anna" is
                // sent as "@anna".
                addProperty("username", username.removePrefix("@"))
                addProperty("name", name)
                addProperty("phone", phone)
                addProperty("password", password)
            }

            val requestBody = json.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("User-Agent", "PrivitecAndroid/2.5")
                .build()

            client.newCall(request).execute().use { response ->
                val bodyStr = response.body?.string().orEmpty()

                // Parsing mirrors login: id, then _id, and each field falls back to the value the
                // caller submitted.
                if (response.isSuccessful) {
                    val root = gson.fromJson(bodyStr, JsonObject::class.java)
                    val token = asSafeString(root.get("accessToken"))
                    val userObj = if (root.has("user") && !root.get("user").isJsonNull) root.getAsJsonObject("user") else null

                    val userId = asSafeString(userObj?.get("id")) ?: asSafeString(userObj?.get("_id"))
                    val resUsername = asSafeString(userObj?.get("username")) ?: username
                    val resName = asSafeString(userObj?.get("name")) ?: name
                    val resPhone = asSafeString(userObj?.get("phone")) ?: phone

                    // Same rule as login: the session is stored only when id, token and context
                    // are all present.
                    if (userId != null && token != null) appContext?.let { AuthSessionStore(it).save(userId, token) }
                    // A new registration never has an avatar or bio yet, so those fields are null
                    // here.
                    AuthResult(true, token, userId, resUsername, resName, resPhone, null, null, null)
                } else {
                    val errorMessage = try {
                        val errRoot = gson.fromJson(bodyStr, JsonObject::class.java)
                        asSafeString(errRoot.get("message")) ?: "Ошибка регистрации: код ${response.code}"
                    } catch (e: Exception) {
                        "Ошибка регистрации: код ${response.code}"
                    }
                    AuthResult(false, errorMessage = errorMessage)
                }
            }
        } catch (e: Exception) {
            Log.e("PrivitecApi", "Ошибка register: ${e.message}", e)
            AuthResult(false, errorMessage = "Не удалось зарегистрироваться: ${e.message}")
        }
    }

    suspend fun fetchChats(userId: String): List<ChatEntity> = withContext(Dispatchers.IO) {
        fetchChatsBody(userId)
    }

    data class ChatParticipant(val id: String, val name: String, val avatarUrl: String)
    /**
     * participantIds and participants are filled from two separate JSON arrays, and nothing checks
     * that they list the same people.
     */
    data class ChatDetails(val id: String, val name: String, val isGroup: Boolean, val participantIds: List<String>, val participants: List<ChatParticipant>)

    // Детали чата: название и участники
    suspend fun getChatDetails(chatId: String): ChatDetails? = withContext(Dispatchers.IO) {
        /**
         * A non-2xx status gives null. Network errors, a missing "id" field, or a participant
         * without "id" throw to the caller, because there is no try here.
         */
        client.newCall(Request.Builder().url("$BASE_URL/chats/detail/${Uri.encode(chatId)}").build()).execute().use { response ->
            if (!response.isSuccessful) return@use null
            val root = JSONObject(response.body?.string().orEmpty())
            val ids = root.optJSONArray("participantIds") ?: JSONArray()
            val people = root.optJSONArray("participants") ?: JSONArray()
            // A participant whose avatar does not resolve gets an empty string instead of null, so
            // the participant list never holds a null URL.
            ChatDetails(root.getString("id"), root.optString("name"), root.optBoolean("isGroup"), (0 until ids.length()).map { ids.getString(it) },
                (0 until people.length()).map { people.getJSONObject(it).let { p -> ChatParticipant(p.getString("id"), p.optString("name"), formatAvatarUrl(p.optString("avatarUrl")).orEmpty()) } })
        }
    }

    // Профиль пользователя на сервере (имя, username, о себе) при подключении
    suspend fun initUser(userId: String, name: String?, username: String?, about: String?): Boolean =
        runCatching { updateCloudProfile(userId, JSONObject().put("name", name).put("username", username).put("bio", about)) }.isSuccess

    // Создание группового чата
    suspend fun createGroup(name: String, creatorId: String, memberIds: List<String>, accessToken: String?): ChatEntity = withContext(Dispatchers.IO) {
        createGroupBody(creatorId, memberIds, name, accessToken)
    }

    // Получить или создать Saved Messages чат
    suspend fun getOrCreateSavedChat(userId: String): String? = withContext(Dispatchers.IO) {
        // Sends a request for a SAVED-type chat whose only member is this user, and returns the id
        // of the chat the server answers with.
        try {
            val json = JsonObject().apply {
                addProperty("type", "SAVED")
                add("memberIds", JsonArray().apply { add(userId) })
            }
            val requestBody = json.toString().toRequestBody(jsonMediaType)
            val request = Request.Builder()
                .url("$BASE_URL/chats")
                .post(requestBody)
                .addHeader("User-Agent", "PrivitecAndroid/2.5")
                .build()

            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    val bodyStr = response.body?.string().orEmpty()
                    val chatObj = gson.fromJson(bodyStr, JsonObject::class.java)
                    // Because asSafeString is used, a numeric id still comes back as a string, and
                    // a missing id gives null.
                    asSafeString(chatObj.get("id"))
                } else {
                    null
                }
            }
        } catch (e: Exception) {
            // Failures are only logged at warning level, and the caller sees null, the same as for
            // an HTTP error.
            Log.w("PrivitecApi", "getOrCreateSavedChat error: ${e.message}")
            null
        }
    }

    // Получение сообщений
    suspend fun fetchMessages(chatId: String, myUserId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
        fetchMessagesBody(chatId, myUserId)
    }

    /**
     * Three cases in order. A parsable ISO string is shown as HH:mm in the device's time zone. An
     * unparsable string that contains "T" and has at least 16 characters shows characters 11 to 15
     * as written, with no zone conversion. Anything else shows the current time. Any exception
     * gives the fixed "12:00".
     */
    fun formatServerTime(isoString: String): String {
        return try {
            val millis = parseIsoToMillis(isoString)
            if (millis > 0L) {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(millis))
            } else if (isoString.length >= 16 && isoString.contains("T")) {
                isoString.substring(11, 16)
            } else {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            }
        } catch (e: Exception) {
            "12:00"
        }
    }

    /** Метка времени в мс. 0, если не удалось разобрать. */
    fun parseIsoToMillis(isoString: String): Long {
        // Blank input never reaches a formatter and returns 0 directly. Callers such as
        // formatServerTime treat 0 as "not parsed".
        if (isoString.isBlank()) return 0L
        return try {
            val cleanTime = isoString.trim()
            // The pattern depends on whether fractional seconds are present. Both patterns read
            // the text as UTC.
            val inputFormat = if (cleanTime.contains(".")) {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
            } else {
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
            }
            // Only the letter Z is removed. Any text left after the pattern, such as an offset, is
            // not read by parse, so the time is still taken as UTC.
            val mainPart = cleanTime.replace("Z", "")
            // The fraction is cut to three digits because SSS would read every digit as
            // milliseconds. "05.123456" becomes "05.123"; without the cut, 123456 ms would move
            // the time forward by about two minutes.
            val sanitizedTime = if (mainPart.contains(".") && mainPart.substringAfter(".").length > 3) {
                mainPart.substring(0, mainPart.indexOf(".") + 4)
            } else {
                mainPart
            }
            // A null result from parse is also mapped to 0, so callers never get a negative or
            // null value.
            inputFormat.parse(sanitizedTime)?.time ?: 0L
        } catch (e: Exception) {
            0L
        }
    }

    /**
     * Returns true only when the server returned a non-blank id, so a 2xx response without a
     * usable id counts as a failure.
     */
    suspend fun createMessage(
        chatId: String,
        senderId: String,
        content: String,
        type: String = "TEXT",
        caption: String? = null,
        replyToId: String? = null,
        mediaUrl: String? = null,
        fileName: String? = null,
        clientMessageId: String? = null
    ): Boolean = createMessageWithServerId(chatId, senderId, content, type, caption, replyToId, mediaUrl, fileName, clientMessageId) != null

    /** Как [createMessage], но возвращает id сообщения с сервера. */
    suspend fun createMessageWithServerId(
        chatId: String,
        senderId: String,
        content: String,
        type: String = "TEXT",
        caption: String? = null,
        replyToId: String? = null,
        mediaUrl: String? = null,
        fileName: String? = null,
        clientMessageId: String? = null
    ): String? = withContext(Dispatchers.IO) {
        val url = "$BASE_URL/messages"
        try {
            val json = JsonObject().apply {
                addProperty("chatId", chatId)
                addProperty("senderId", senderId)
                addProperty("content", content)
                addProperty("type", type)
                // Optional fields are left out of the JSON when they are null or blank, so a blank
                // caption or a blank reply target is never sent as an empty string.
                if (!caption.isNullOrBlank()) addProperty("caption", caption)
                if (!replyToId.isNullOrBlank()) addProperty("replyToId", replyToId)
                if (!mediaUrl.isNullOrBlank()) addProperty("mediaUrl", mediaUrl)
                if (!fileName.isNullOrBlank()) addProperty("fileName", fileName)
                if (!clientMessageId.isNullOrBlank()) addProperty("clientMessageId", clientMessageId)
            }
            val body = json.toString().toRequestBody(jsonMediaType)
            val req = Request.Builder().url(url).post(body).build()
            client.newCall(req).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                if (response.isSuccessful) {
                    runCatching {
                        // A missing or blank id, a non-JSON body, or an id that is not a primitive
                        // all end in null through runCatching.
                        gson.fromJson(responseBody, JsonObject::class.java).get("id")?.asString?.takeIf { it.isNotBlank() }
                    }.getOrNull()
                } else {
                    // HTTP failures log only the status code. The response body has already been
                    // read but is not logged.
                    Log.w(TAG, "createMessage: HTTP ${response.code}")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Ошибка createMessage REST: ${e.message}")
            null
        }
    }

    // Отправка сообщения на сервер архивации (сервер 2)
    suspend fun archiveMessageToServer2(
        id: String,
        chatId: String,
        senderId: String,
        content: String,
        type: String = "TEXT",
        caption: String? = null,
        replyToId: String? = null,
        createdAt: String? = null
    ): Boolean = withContext(Dispatchers.IO) {
        // Sends the message to the archive server. This is separate from
        // createMessageWithServerId, which posts to BASE_URL.
        try {
            val url = "$ARCHIVE_SERVER_URL/api/archive/message"
            val json = JsonObject().apply {
                addProperty("id", id)
                addProperty("chatId", chatId)
                addProperty("senderId", senderId)
                addProperty("type", type)
                addProperty("content", content)
                if (!caption.isNullOrBlank()) addProperty("caption", caption)
                if (!replyToId.isNullOrBlank()) addProperty("replyToId", replyToId)
                // When the caller does not pass createdAt, the current time is sent in UTC as
                // "yyyy-MM-dd'T'HH:mm:ss.SSS" followed by Z. parseIsoToMillis can read that form
                // back.
                val ts = createdAt ?: SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date())
                addProperty("createdAt", ts)
            }
            val body = json.toString().toRequestBody(jsonMediaType)
            val req = Request.Builder().url(url).post(body).build()
            // The response body is ignored, and only the HTTP status decides the result.
            client.newCall(req).execute().use { response ->
                response.isSuccessful
            }
        } catch (e: Exception) {
            Log.w("PrivitecApi", "Ошибка archiveMessageToServer2: ${e.message}")
            false
        }
    }

    // Получить сообщения из архивного сервера
    suspend fun fetchMessagesFromArchive(chatId: String, myUserId: String): List<MessageEntity> = withContext(Dispatchers.IO) {
        fetchMessagesFromArchiveBody(chatId, myUserId)
    }

    // Удаление сообщения
    suspend fun deleteMessage(id: String, userId: String, type: String = "FOR_EVERYONE"): Boolean = withContext(Dispatchers.IO) {
        // type is sent as given. The default FOR_EVERYONE is used when the caller passes no value.
        try {
            val url = "$BASE_URL/messages/action/delete"
            val json = JsonObject().apply {
                addProperty("id", id)
                addProperty("userId", userId)
                addProperty("type", type)
            }
            val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val req = Request.Builder().url(url).post(body).build()
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w("PrivitecApi", "Ошибка deleteMessage: ${e.message}")
            false
        }
    }

    // Редактирование сообщения
    suspend fun editMessage(id: String, userId: String, content: String): Boolean =
        withContext(Dispatchers.IO) {
            editMessageBody(id, userId, content)
        }

    // Закрепление/открепление сообщения
    suspend fun pinMessage(messageId: String, chatId: String, pin: Boolean): Boolean = withContext(Dispatchers.IO) {
        // One PUT handles both pinning and unpinning, and pin = false asks the server to unpin.
        try {
            val url = "$BASE_URL/messages/pin"
            val json = JsonObject().apply {
                addProperty("messageId", messageId)
                addProperty("chatId", chatId)
                addProperty("pin", pin)
            }
            val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val req = Request.Builder().url(url).put(body).build()
            client.newCall(req).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w("PrivitecApi", "Ошибка pinMessage: ${e.message}")
            false
        }
    }

    /**
     * The defaults for musicStartMs and musicDurationMs match the range that createStory clamps
     * to, 0 and at most 10,000 ms.
     */
    data class PrivitecStory(
        val id: String,
        val userId: String,
        val name: String,
        val avatarUrl: String?,
        val mediaUrl: String,
        val mediaType: String,
        val caption: String,
        val createdAt: String,
        val viewed: Boolean,
        val musicUrl: String?,
        val musicStartMs: Long = 0L,
        val musicDurationMs: Long = 10_000L,
        val posterUrl: String? = null,
        val audience: String = "CONTACTS",
        val audienceIds: List<String> = emptyList(),
        val myReaction: String = "",
        val username: String = ""
    )

    data class StoryComment(
        val id: String,
        val userId: String,
        val name: String,
        val avatarUrl: String?,
        val text: String,
        val createdAt: String,
        val canDelete: Boolean
    )

    /**
     * nextCursor is null when the server sends nothing usable, which storyComments reads as the
     * last page.
     */
    data class StoryCommentsPage(val items: List<StoryComment>, val nextCursor: String?)
    /**
     * Engagement numbers for one story, combined with the current user's own liked flag.
     */
    data class StoryEngagement(val likeCount: Int, val commentCount: Int, val liked: Boolean)

    suspend fun getStories(userId: String): List<PrivitecStory>? = withContext(Dispatchers.IO) {
        getStoriesBody(userId)
    }
    /**
     * Posts one story and reports only whether the HTTP status was successful.
     */
    suspend fun createStory(userId: String, mediaUrl: String, mediaType: String, caption: String, musicUrl: String? = null, musicStartMs: Long = 0L, musicDurationMs: Long = 10_000L, posterUrl: String? = null, audience: String = "CONTACTS", audienceIds: List<String> = emptyList()): Boolean = withContext(Dispatchers.IO) {
        try {
            val json = JsonObject().apply {
                addProperty("audience", audience)
                // The audience list is sent as a JSON array, and an empty list is still sent as
                // [].
                add("audienceIds", Gson().toJsonTree(audienceIds))
                if (posterUrl != null) addProperty("posterUrl", posterUrl)
                addProperty("userId", userId)
                addProperty("mediaUrl", mediaUrl)
                addProperty("mediaType", mediaType)
                addProperty("caption", caption)
                if (musicUrl != null) addProperty("musicUrl", musicUrl)
                // Negative start positions become 0, and durations are kept between 200 and 10,000
                // ms, so 50 becomes 200 and 30,000 becomes 10,000.
                addProperty("musicStartMs", musicStartMs.coerceAtLeast(0L))
                addProperty("musicDurationMs", musicDurationMs.coerceIn(200L, 10_000L))
            }
            client.newCall(Request.Builder().url("$BASE_URL/social/stories")
                .post(json.toString().toRequestBody("application/json".toMediaTypeOrNull())).build()).execute().use { it.isSuccessful }
        } catch (error: Exception) {
            Log.w(TAG, "Не удалось опубликовать историю: ${error.message}")
            false
        }
    }

    /**
     * Shared entry point for the per-story social endpoints. The helpers below read a JSONObject
     * from it, or null.
     */
    private suspend fun storySocialRequest(storyId: String, path: String, userId: String, method: String = "GET", body: JSONObject? = null): JSONObject? =
        withContext(Dispatchers.IO) { storySocialRequestBody(storyId, path, userId, method, body) }

    /**
     * Fields missing from the response become 0 or false instead of failing.
     */
    private fun parseStoryEngagement(row: JSONObject) = StoryEngagement(row.optInt("likeCount"), row.optInt("commentCount"), row.optBoolean("liked"))
    suspend fun storyEngagement(storyId: String, userId: String) = storySocialRequest(storyId, "engagement", userId)?.let(::parseStoryEngagement)
    /**
     * The response holds the story's updated engagement, so the caller receives the new counts
     * directly.
     */
    suspend fun likeStory(storyId: String, userId: String, liked: Boolean) = storySocialRequest(storyId, "like", userId, "PUT", JSONObject().put("liked", liked))?.let(::parseStoryEngagement)
    suspend fun storyComments(storyId: String, userId: String, before: String? = null): StoryCommentsPage? {
        // Without a cursor the path is just "comments". URLEncoder turns spaces into "+", so the
        // cursor "a b" gives "comments?before=a+b".
        val path = "comments" + before?.let { "?before=${URLEncoder.encode(it, "UTF-8")}" }.orEmpty()
        val row = storySocialRequest(storyId, path, userId) ?: return null
        // A response without an items array gives null, not an empty page, so callers can tell a
        // bad response from an empty one.
        val list = row.optJSONArray("items") ?: return null
        // org.json returns the text "null" for JSON null values, so both blank text and "null" are
        // turned into a real null for avatar and cursor. A comment missing id, userId or text
        // throws JSONException to the caller.
        return StoryCommentsPage((0 until list.length()).map { index -> list.getJSONObject(index).let { StoryComment(it.getString("id"), it.getString("userId"), it.optString("name", "Пользователь"), it.optString("avatarUrl").takeIf { url -> url.isNotBlank() && url != "null" }, it.getString("text"), it.optString("createdAt"), it.optBoolean("canDelete")) } }, row.optString("nextCursor").takeIf { it.isNotBlank() && it != "null" })
    }
    /**
     * Succeeds only when the response has success set to true. A missing flag or a failed request
     * gives false.
     */
    suspend fun addStoryComment(storyId: String, userId: String, text: String, clientId: String) = storySocialRequest(storyId, "comments", userId, "POST", JSONObject().put("text", text).put("clientId", clientId))?.optBoolean("success") == true
    /**
     * The comment id is URL-encoded into the path, and success means the server reported at least
     * one deleted row.
     */
    suspend fun deleteStoryComment(storyId: String, commentId: String, userId: String) = storySocialRequest(storyId, "comments/${URLEncoder.encode(commentId, "UTF-8")}", userId, "DELETE")?.optInt("deleted", 0)?.let { it > 0 } == true

    data class StoryPerson(val id: String, val name: String, val avatarUrl: String?, val reaction: String = "", val createdAt: String = "")

    /**
     * Fetches a list of people from a story sub-path, either audience options or one story's
     * viewers.
     */
    private suspend fun storyPeople(path: String, userId: String): List<StoryPerson>? = withContext(Dispatchers.IO) {
        storyPeopleBody(path, userId)
    }
    suspend fun storyAudienceOptions(userId: String) = storyPeople("audience-options", userId)
    /**
     * The story id is encoded before it goes into the path, so its characters cannot split the
     * path segment.
     */
    suspend fun storyViewers(storyId: String, userId: String) = storyPeople("${URLEncoder.encode(storyId, "UTF-8")}/viewers", userId)

    /**
     * Shared path for one-shot story actions. Reactions use emoji, and audience changes use
     * audience and ids.
     */
    private suspend fun storyAction(storyId: String, action: String, userId: String, emoji: String? = null, audience: String? = null, ids: List<String> = emptyList()): Boolean = withContext(Dispatchers.IO) {
        storyActionBody(storyId, action, userId, emoji, audience, ids)
    }

    suspend fun reactToStory(storyId: String, userId: String, emoji: String) = storyAction(storyId, "reaction", userId, emoji)
    suspend fun updateStoryAudience(storyId: String, userId: String, audience: String, ids: List<String>) = storyAction(storyId, "audience", userId, audience = audience, ids = ids)

    suspend fun markStoryViewed(storyId: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        markStoryViewedBody(storyId, userId)
    }

    suspend fun deleteStory(storyId: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        deleteStoryBody(storyId, userId)
    }

    suspend fun searchUsers(query: String): List<ChatEntity> = withContext(Dispatchers.IO) {
        searchUsersBody(query)
    }

    // Отметка сообщений как прочитанных
    suspend fun markMessagesAsRead(chatId: String, userId: String): Boolean = withContext(Dispatchers.IO) {
        // Marks messages as read by chat and user together. No message ids are sent, so what gets
        // marked is up to the server.
        try {
            val url = "$BASE_URL/messages/read"
            val json = JsonObject().apply {
                addProperty("chatId", chatId)
                addProperty("userId", userId)
            }
            val body = json.toString().toRequestBody("application/json".toMediaTypeOrNull())
            val request = Request.Builder()
                .url(url)
                .post(body)
                .addHeader("User-Agent", "PrivitecAndroid/2.5")
                .build()
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w("PrivitecApi", "Ошибка markMessagesAsRead: ${e.message}")
            false
        }
    }

    /**
     * runCatching turns any failure, from serialization to network, into false. folder.id goes
     * into the path without encoding.
     */
    suspend fun saveChatFolder(uid: String, folder: ChatFolder): Boolean = withContext(Dispatchers.IO) {
        runCatching {
            // The folder's Gson form is sent with the owner's uid added as "userId".
            val json = gson.toJsonTree(folder).asJsonObject.apply { addProperty("userId", uid) }
            client.newCall(Request.Builder().url("$BASE_URL/social/chat-folders/${folder.id}")
                .put(json.toString().toRequestBody(jsonMediaType)).build()).execute().use { it.isSuccessful }
        }.getOrDefault(false)
    }

    suspend fun deleteChatFolder(uid: String, id: String): Boolean = withContext(Dispatchers.IO) {
        deleteChatFolderBody(id, uid)
    }

    /**
     * Used by login and getChatDetails, so both resolve avatars the same way as cloudAvatar.
     */
    internal fun formatAvatarUrl(url: String?): String? = AvatarUrls.resolve(url)

    /**
     * The return type is nullable, so null and an empty list can mean different results to
     * callers.
     */
    suspend fun getChatFolders(uid: String): List<ChatFolder>? = withContext(Dispatchers.IO) {
        getChatFoldersBody(uid)
    }
}
