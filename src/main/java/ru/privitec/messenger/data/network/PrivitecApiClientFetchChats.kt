/*
 * Loads a user's chat list from the server with a blocking HTTP GET on the IO dispatcher and turns
 * the JSON array it returns into ChatEntity rows for local display. For each chat it picks an id,
 * a preview line, a time and a display name and status, in that order, because the saved-chat id
 * it builds first is used as the key for decrypting previews. Network errors, non-success
 * responses, parse errors and empty results all end in an empty list.
 */
package ru.privitec.messenger.data.network

import android.util.Log
import com.google.gson.JsonArray
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request
import ru.privitec.messenger.data.crypto.PrivitecCrypto
import ru.privitec.messenger.data.local.ChatEntity

suspend fun PrivitecApiClient.fetchChatsBody(userId: String): List<ChatEntity> = withContext(Dispatchers.IO) {
    val url = "${PrivitecApiClient.BASE_URL}/chats/$userId"

    try {
        val request = Request.Builder()
            .url(url)
            .addHeader("User-Agent", "PrivitecAndroid/2.5")
            .build()

        // `use` closes the response on every path; `return@use` leaves only this block, so control
        // falls through to the final emptyList().
        client.newCall(request).execute().use { response ->
            val responseBody = response.body
            if (!response.isSuccessful || responseBody == null) {
                return@use
            }

            val responseString = responseBody.string()
            val jsonArray = gson.fromJson(responseString, JsonArray::class.java)
            val list = mutableListOf<ChatEntity>()

            for (i in 0 until jsonArray.size()) {
                val chat = jsonArray[i].asJsonObject
                // A chat entry with neither "id" nor "_id" is skipped entirely rather than failing
                // the whole list.
                val id = chat.get("id").asSafeString() ?: chat.get("_id").asSafeString() ?: continue

                var name = chat.get("name").asSafeString() ?: "Чат"
                var avatar = formatAvatarUrl(chat.get("avatarUrl").asSafeString())
                var actualUsername = ""
                var actualPhone = ""
                var equippedFrame = "none"
                var isOnline = chat.get("isOnline")?.asBoolean ?: false
                // The lastSeen fallback depends on isOnline, so isOnline must be read first.
                var lastSeen = chat.get("lastSeen").asSafeString() ?: if (isOnline) "в сети" else "был(а) недавно"

                val chatType = chat.get("type").asSafeString() ?: "PRIVATE"
                // Saved chats get one fixed id per account, so userId "42" gives "saved_42"
                // whatever id the server sent; this id is also the decryption key below.
                val finalChatId = if (chatType == "SAVED" || id.startsWith("saved")) {
                    "saved_$userId"
                } else {
                    id
                }

                var lastMsg = chat.get("lastMessage").asSafeString() ?: ""
                // "12:00" stays as the time whenever no message element is read.
                var lastTime = "12:00"

                // 🔥 ПЕРЕВОД ТЕХНИЧЕСКИХ ТИПОВ СЕРВЕРА В РУССКИЙ ЯЗЫК
                if (chat.has("messages") && !chat.get("messages").isJsonNull) {
                    val messages = chat.getAsJsonArray("messages")
                    if (messages.size() > 0) {
                        // Only element 0 of "messages" feeds the preview and time.
                        val firstMsg = messages[0].asJsonObject
                        val rawContent = firstMsg.get("content").asSafeString() ?: ""
                        val rawType = firstMsg.get("type").asSafeString() ?: "TEXT"
                        val rawCaption = firstMsg.get("caption").asSafeString() ?: ""

                        // Decryption runs for every message type, but its result is used only for
                        // types without a fixed label.
                        val decrypted = PrivitecCrypto.decryptMessage(rawContent, finalChatId)

                        // A non-blank caption wins over everything. For an unlisted type such as
                        // "TEXT", the decrypted text is shown unless it is blank or an attachment
                        // placeholder, which become "Сообщение".
                        lastMsg = if (rawCaption.isNotBlank()) {
                            rawCaption
                        } else {
                            when (rawType) {
                                "IMAGE" -> "📷 Фотография"
                                "VIDEO" -> "🎥 Видеозапись"
                                "VOICE" -> "🎤 Голосовое сообщение"
                                "AUDIO" -> "🎵 Аудиозапись"
                                "ROUND_VIDEO" -> "⚪ Видеосообщение"
                                "STICKER" -> "⭐ Стикер"
                                "FILE" -> "📎 Файл"
                                else -> if (decrypted.isNotBlank() && decrypted != "[Вложение]" && decrypted != "Вложение") decrypted else "Сообщение"
                            }
                        }

                        val rawTime = firstMsg.get("createdAt").asSafeString() ?: ""
                        lastTime = formatServerTime(rawTime)
                    }
                } else if (lastMsg.isNotBlank()) {
                    // Without a messages array, the plain lastMessage field is decrypted instead,
                    // with the same placeholder rules.
                    lastMsg = PrivitecCrypto.decryptMessage(lastMsg, finalChatId)
                    if (lastMsg == "[Вложение]" || lastMsg == "Вложение" || lastMsg.isBlank()) {
                        lastMsg = "Сообщение"
                    }
                }

                // Фильтр для Избранного
                if (chatType == "SAVED" || finalChatId.startsWith("saved")) {
                    name = "Избранное"
                    actualUsername = "saved"
                    actualPhone = "Избранное"
                    isOnline = true
                    lastSeen = "всегда под рукой"

                    // Пустое превью заменяем описанием папки
                    if (lastMsg.isBlank() || lastMsg == "Сообщение") {
                        lastMsg = "Сохраняйте сюда любые файлы и заметки 📌"
                    }
                } else {
                    if (chatType == "GROUP") {
                        name = chat.get("name").asSafeString() ?: name
                        // With no members array the count falls back to 1, giving "1 участников".
                        val membersCount = if (chat.has("members") && !chat.get("members").isJsonNull) chat.getAsJsonArray("members").size() else 1
                        actualPhone = "Группа"
                        actualUsername = "$membersCount участников"
                        isOnline = true
                        lastSeen = "$membersCount участников"
                        // If the group's avatar formats to null, the avatar computed earlier is
                        // kept.
                        avatar = formatAvatarUrl(chat.get("avatarUrl").asSafeString()) ?: avatar
                    } else if (chat.has("members") && !chat.get("members").isJsonNull) {
                        val members = chat.getAsJsonArray("members")
                        // In a private chat, the first member whose id differs from userId
                        // supplies name, username, frame and phone, and the loop stops there; the
                        // member's avatar is used only when the chat had none.
                        for (j in 0 until members.size()) {
                            val member = members[j].asJsonObject
                            val memberId = member.get("userId").asSafeString() ?: member.get("id").asSafeString()

                            if (memberId != null && memberId != userId) {
                                val memberName = member.get("name").asSafeString()
                                actualUsername = member.get("username").asSafeString() ?: ""
                                val memberAvatar = member.get("avatarUrl").asSafeString()
                                equippedFrame = member.get("equippedFrame").asSafeString() ?: "none"
                                actualPhone = member.get("phone").asSafeString() ?: ""

                                if (!memberName.isNullOrBlank()) name = memberName
                                if (avatar == null && !memberAvatar.isNullOrBlank()) {
                                    avatar = formatAvatarUrl(memberAvatar)
                                }
                                break
                            }
                        }
                    }
                }

                list.add(
                    ChatEntity(
                        id = finalChatId,
                        accountUserId = userId,
                        name = name,
                        username = if (actualUsername.isNotBlank()) "@$actualUsername" else "",
                        avatarUrl = avatar,
                        equippedFrame = equippedFrame,
                        lastMessage = lastMsg,
                        lastMessageTime = lastTime,
                        unreadCount = chat.get("unreadCount")?.asInt ?: 0,
                        isOnline = isOnline,
                        lastSeenTime = lastSeen,
                        phone = actualPhone
                    )
                )
            }

            // An empty parsed list is not returned here; it reaches the same emptyList() as a
            // failure.
            if (list.isNotEmpty()) {
                Log.d("PrivitecApi", "Успешно загружено ${list.size} чатов с Сервера для пользователя $userId")
                return@withContext list
            }
        }
    } catch (e: Exception) {
        // Any exception, including malformed JSON or a missing field type, is logged with the URL
        // and swallowed.
        Log.w("PrivitecApi", "Ошибка загрузки чатов с $url: ${e.message}")
    }

    emptyList()
}
