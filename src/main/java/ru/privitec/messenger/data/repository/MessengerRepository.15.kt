package ru.privitec.messenger.data.repository

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.network.AvatarUrls
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    private val chatDao: ChatDao,
    private val userDao: UserDao,
    private val socketService: PrivitecSocketService
) {

    suspend fun syncServerChatsSafely(serverChats: List<ChatEntity>, accountUserId: String?) {
        val localUser = userDao.getUserProfile()
        // With no account id and no stored profile there is no owner to scope chats to, so nothing
        // is synced.
        val uid = accountUserId ?: localUser?.id ?: return
        
        // Scope server chats to the current account; saved chats get a per-account id
        val normalizedServerChats = serverChats.map { chat ->
            val isSaved = chat.phone == "Избранное" || chat.name == "Избранное" || chat.id.startsWith("saved")
            if (isSaved) {
                chat.copy(id = "saved_$uid", userId = uid)
            } else {
                chat.copy(userId = uid)
            }
        }

        // Remove saved chats stored under a server id other than the per-account one
        try {
            val currentChatsCount = chatDao.getChatCountForAccount(uid)
            // Stale saved-chat rows are deleted only when this account already has chats stored.
            if (currentChatsCount > 0) {
                // This loop walks the raw server list, so it compares server ids before they are
                // rewritten to "saved_$uid".
                serverChats.forEach { serverChat ->
                    if (serverChat.name == "Избранное" || serverChat.phone == "Избранное") {
                        if (serverChat.id != "saved_$uid") {
                            chatDao.deleteChatForAccount(serverChat.id, uid)
                        }
                    }
                }
            }
        } catch (e: Exception) {}

        normalizedServerChats.forEach { serverChat ->
            val localChat = chatDao.getChatByIdAndAccount(serverChat.id, uid)
            val humanFmt = formatHumanLastSeen(serverChat.lastSeenTime)

            if (localChat != null) {
                // A blank server field never overwrites a known local value.
                val safeName = serverChat.name.takeIf { it.isNotBlank() } ?: localChat.name
                val safeUsername = serverChat.username.takeIf { it.isNotBlank() } ?: localChat.username
                val safePhone = serverChat.phone.takeIf { it.isNotBlank() } ?: localChat.phone
                val safeAvatar = serverChat.avatarUrl ?: AvatarUrls.resolve(localChat.avatarUrl)
                // Unlike the other fields, the frame always takes the server value, even null.
                val safeEquippedFrame = serverChat.equippedFrame

                // Attachment placeholder previews never replace a real local last message.
                val safeLastMessage = if (serverChat.lastMessage.isNotBlank() &&
                    serverChat.lastMessage != "[Вложение]" &&
                    serverChat.lastMessage != "Вложение") {
                    serverChat.lastMessage
                } else {
                    localChat.lastMessage
                }

                // A server time of exactly "12:00" is not taken, and the local time is kept.
                val safeLastMessageTime = if (serverChat.lastMessageTime.isNotBlank() && serverChat.lastMessageTime != "12:00") {
                    serverChat.lastMessageTime
                } else {
                    localChat.lastMessageTime
                }

                // Streak counters keep the local value whenever it is set, and the server only
                // fills zeros or blanks. The active flag stays true if either side has it.
                val safeStreakDays = if (localChat.streakDays > 0) localChat.streakDays else serverChat.streakDays
                val safeStreakActive = localChat.streakActive || serverChat.streakActive
                val safeMyMessages = if (localChat.myMessagesToday > 0) localChat.myMessagesToday else serverChat.myMessagesToday
                val safeTheirMessages = if (localChat.theirMessagesToday > 0) localChat.theirMessagesToday else serverChat.theirMessagesToday
                val safeLastStreakDate = if (localChat.lastStreakDate.isNotBlank()) localChat.lastStreakDate else serverChat.lastStreakDate

                // Copying from the local row keeps every field not listed here.
                val mergedChat = localChat.copy(
                    name = safeName,
                    username = safeUsername,
                    avatarUrl = safeAvatar,
                    equippedFrame = safeEquippedFrame,
                    lastMessage = safeLastMessage,
                    lastMessageTime = safeLastMessageTime,
                    isOnline = serverChat.isOnline,
                    lastSeen = humanFmt,
                    phone = safePhone,
                    streakDays = safeStreakDays,
                    streakActive = safeStreakActive,
                    myMessagesToday = safeMyMessages,
                    theirMessagesToday = safeTheirMessages,
                    lastStreakDate = safeLastStreakDate
                )
                chatDao.updateChat(mergedChat)
            } else {
                val entity = serverChat.copy(
                    userId = uid,
                    lastSeen = humanFmt
                )
                chatDao.insertChat(entity)
            }
            // Join the chat room on the socket
            socketService.joinChat(serverChat.id)
        }
    }

    /**
     * Null or blank gives "был(а) недавно", online markers give "в сети", timestamps become
     * relative text, and anything else is returned trimmed.
     */
    fun formatHumanLastSeen(raw: String?): String {
        if (raw.isNullOrBlank()) return "был(а) недавно"
        
        val trimmed = raw.trim()
        if (trimmed == "в сети" || trimmed.equals("online", ignoreCase = true) || trimmed == "только что") {
            return "в сети"
        }
        
        if (trimmed.contains("T") || trimmed.startsWith("202")) {
            try {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
                // Timestamps are read as UTC. Output below uses the device time zone.
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                
                // This drops fractional seconds and anything after them, so "…:30.123Z" parses as
                // "…:30".
                val cleanDate = trimmed.substringBefore(".")
                val date = formatter.parse(cleanDate) ?: return "был(а) недавно"
                
                val now = System.currentTimeMillis()
                // A future timestamp gives a negative difference and shows "только что". 90 s
                // gives 1 minute, which shows "1 мин. назад".
                val diffInSeconds = (now - date.time) / 1000L
                val diffInMinutes = diffInSeconds / 60
                
                val timeFormatter = SimpleDateFormat("HH:mm", Locale.getDefault())
                val timeStr = timeFormatter.format(date)
                
                val calNow = java.util.Calendar.getInstance()
                val calMsg = java.util.Calendar.getInstance().apply { time = date }

                return when {
                    diffInMinutes < 1L -> "был(а) только что"
                    diffInMinutes < 60L -> "был(а) ${diffInMinutes} мин. назад"
                    calNow.get(java.util.Calendar.DAY_OF_YEAR) == calMsg.get(java.util.Calendar.DAY_OF_YEAR) && 
                    calNow.get(java.util.Calendar.YEAR) == calMsg.get(java.util.Calendar.YEAR) -> {
                        "был(а) сегодня в $timeStr"
                    }
                    // The day-of-year check needs the same year, so a message from the last day of
                    // the previous year falls through to the full date.
                    calNow.get(java.util.Calendar.DAY_OF_YEAR) - calMsg.get(java.util.Calendar.DAY_OF_YEAR) == 1 &&
                    calNow.get(java.util.Calendar.YEAR) == calMsg.get(java.util.Calendar.YEAR) -> {
                        "был(а) вчера в $timeStr"
                    }
                    else -> {
                        val outFormatter = SimpleDateFormat("d MMMM в HH:mm", Locale("ru"))
                        "был(а) ${outFormatter.format(date)}"
                    }
                }
            } catch (e: Exception) {
                // Any parse or format failure falls back to the generic text.
                return "был(а) недавно"
            }
        }
        return trimmed
    }

}
