package ru.privitec.messenger.data.repository

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.local.ChatDao
import ru.privitec.messenger.data.local.MessageDao
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.local.UserDao
import ru.privitec.messenger.data.network.PrivitecSocketService

class MessengerRepository(
    private val chatDao: ChatDao,
    private val messageDao: MessageDao,
    private val userDao: UserDao,
    private val socketService: PrivitecSocketService,
    private val scope: CoroutineScope
) {
    // Accepts a streak in a chat and posts the streak-started message.
    suspend fun acceptStreak(chatId: String) {
        // Fallback account id when no profile is stored
        val me            = userDao.getUserProfile()?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val specific      = chatDao.getChatByIdAndAccount(chatId, me)
        // The chat-wide row is only queried when no row exists for this account, so an
        // account-specific row always takes precedence.
        val fallback      = if (specific == null) chatDao.getChatById(chatId) else null
        val info          = specific ?: fallback
        val currentDays   = info?.streakDays ?: 0
        // An existing streak keeps its day count, and a missing or zero count starts at day 1. For
        // example, 5 stays 5 and 0 becomes 1.
        val targetDays    = if (currentDays > 0) currentDays else 1
        // Both sides' counts are raised to at least 1, so accepting counts today for both. For
        // example, 0 becomes 1 and 3 stays 3.
        val safeMyMessages    = maxOf(info?.myMessagesToday    ?: 0, 1)
        val safeTheirMessages = maxOf(info?.theirMessagesToday ?: 0, 1)
        // This is the calendar date in the device's default time zone.
        val targetDate    = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        // The streak is written to the chat-wide row and to the per-account row, so either lookup
        // path reads the new streak.
        chatDao.updateStreak(chatId, targetDays, true, safeMyMessages, safeTheirMessages, targetDate)
        chatDao.updateStreakForAccount(
            chatId, me, targetDays, true, safeMyMessages, safeTheirMessages, targetDate
        )
        val nowMs = System.currentTimeMillis()
        val acceptMsg = MessageEntity(
            chatId    = chatId, senderId = me,
            text      = "🔥 Серия общения зажжена! Уровень 1: Малыш Буся. " +
                        "Пишите каждый день, чтобы не потерять огонёк!",
            senderName = "PRIVITEC 🔥", isMine = true,
            time = getCurrentTimeFormatted(), status = "READ",
            messageType = "TEXT", createdAt = nowMs
        )
        messageDao.insertMessage(acceptMsg)
        chatDao.touchChatWithMessage(
            chatId, me, info?.name ?: "Собеседник", info?.username ?: "",
            info?.avatarUrl, "🔥 Серия общения зажжена!", getCurrentTimeFormatted(), 0, nowMs
        )
    }

    // Sends a streak invite to the chat and marks the streak as active on this side.
    suspend fun sendStreakInvite(chatId: String) {
        val user     = userDao.getUserProfile()
        val me       = user?.id ?: "93a6981e-6b95-43d6-8004-30691ffa2f37"
        val myName   = user?.name ?: "Я"
        val now      = getCurrentTimeFormatted()
        val inviteText = "🔥 Приглашение в серию общения! " +
                         "Давайте писать каждый день, чтобы зажечь и сохранить наш огонёк!"

        val nowMs    = System.currentTimeMillis()
        val inviteMsg = MessageEntity(
            chatId    = chatId, senderId = me,
            text      = inviteText, senderName = myName, senderAvatarId = me,
            isMine    = true, time = now, status = "SENT",
            messageType = "STREAK_INVITE", createdAt = nowMs
        )
        messageDao.insertMessage(inviteMsg)
        val chatInfo = chatDao.getChatByIdAndAccount(chatId, me) ?: chatDao.getChatById(chatId)
        chatDao.touchChatWithMessage(
            chatId, me, chatInfo?.name ?: "Собеседник", chatInfo?.username ?: "",
            chatInfo?.avatarUrl, "🔥 Приглашение в серию общения", now, 0, nowMs
        )
        val currentDays   = chatInfo?.streakDays ?: 0
        val targetDays    = if (currentDays > 0) currentDays else 1
        val safeMyMessages = maxOf(chatInfo?.myMessagesToday ?: 0, 1)
        // The peer's count is not raised here, because the peer has not accepted yet.
        val theirMsg       = chatInfo?.theirMessagesToday ?: 0
        val targetDate     = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

        chatDao.updateStreak(chatId, targetDays, true, safeMyMessages, theirMsg, targetDate)
        chatDao.updateStreakForAccount(
            chatId, me, targetDays, true, safeMyMessages, theirMsg, targetDate
        )
        socketService.sendMessage(chatId, inviteText, me)
        // A chat id equal to the fallback account id is also handled as local.
        if (chatId.startsWith("chat_") || chatId == "93a6981e-6b95-43d6-8004-30691ffa2f37") {
            // Local chats have no remote peer, so the invite is accepted on their side here
            scope.launch {
                // This runs in a separate coroutine that is not awaited, so it may finish after
                // this function returns.
                chatDao.updateStreak(chatId, targetDays, true, safeMyMessages, 1, targetDate)
                chatDao.updateStreakForAccount(
                    chatId, me, targetDays, true, safeMyMessages, 1, targetDate
                )
            }
        }
    }
}
