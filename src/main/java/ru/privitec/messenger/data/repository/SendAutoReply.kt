/*
 * Builds a canned support-bot reply after a short pause, picking its text by keywords in the
 * user's message. It stores the reply as an incoming message in the bot's chat, then updates that
 * chat's preview and unread count. Finally it recomputes the chat's streak and writes it back.
 */
package ru.privitec.messenger.data.repository

import kotlinx.coroutines.delay

import ru.privitec.messenger.data.local.MessageEntity

suspend fun MessengerRepository.sendAutoReply(text: String, myId: String) {
    // Waits 1200 ms; if the coroutine is cancelled during this wait, nothing is stored.
    delay(1200)
    // This id serves as both the chat id and the sender id.
    val botId = "93a6981e-6b95-43d6-8004-30691ffa2f37"
    // Branches are checked top to bottom and the first match wins, so a text holding both привет
    // and звонок gets the call reply.
    val reply = when {
        text.contains("звон", ignoreCase = true) || text.contains("вызов", ignoreCase = true) ->
            "Служба поддержки PRIVITEC готова принять ваш звонок! Нажмите на трубку вверху экрана для E2EE аудио-связи 📞⚡"
        text.contains("сери", ignoreCase = true) || text.contains("огон", ignoreCase = true) ->
            "🔥 Серия общения с Бусей активна! Пишите каждый день, чтобы растить Бусю и открыть легендарный гардероб!"
        text.contains("привет", ignoreCase = true) || text.contains("здравствуй", ignoreCase = true) ->
            "Здравствуйте! Рады приветствовать вас в PRIVITEC. Все сервисы, видеоредактор, стикеры и звонки работают отлично!"
        else -> "Спасибо за сообщение! Команда поддержки PRIVITEC всегда на связи. Огонёк серии активен 🔥"
    }
    // One timestamp feeds both createdAtMs and updatedAt, so the message and the chat row carry
    // the same time.
    val sentAt = System.currentTimeMillis()
    // Stored as incoming from the bot with status READ, yet the chat still gets one unread.
    val privitecMessage = MessageEntity(chatId = botId, senderId = botId, text = reply,
        senderName = "Поддержка PRIVITEC 🐱", isFromMe = false, timestamp = getCurrentTimeFormatted(), status = "READ",
        createdAtMs = sentAt)
    messageDao.insertMessage(privitecMessage)
    chatDao.touchChatWithMessage(botId, myId, privitecMessage.senderName,
        lastMessage = reply, time = getCurrentTimeFormatted(), unreadDelta = 1, updatedAt = sentAt)

    // Update streak
    val chat = chatDao.getChatByIdAndAccount(botId, myId) ?: chatDao.getChatById(botId) ?: return
    // Counted as the bot's message; if no chat row exists, the streak is left untouched.
    val streak = calculateUpdatedStreak(chat, isSentByMe = false)

    // The streak is written twice, once by chat id alone and once for this account's row.
    chatDao.updateStreak(botId, streak.days, streak.active, streak.myCount, streak.theirCount, streak.lastDate)
    chatDao.updateStreakForAccount(botId, myId, streak.days, streak.active, streak.myCount, streak.theirCount, streak.lastDate)
}
