/*
 * Posts a text reply to a story as a chat message and reports success through onResult. run picks
 * the author's existing chat from the view model's list or builds a new one, makes sure the
 * repository has it, then sends the quoted reply. Any exception in these steps gives onResult
 * false instead of propagating.
 */
package ru.privitec.messenger.ui.viewmodel

import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.network.PrivitecApiClient

internal class ReplyToStoryAction(
    private val onResult: (Boolean) -> Unit,
    private val model: MessengerViewModel,
    private val story: PrivitecApiClient.PrivitecStory,
    private val text: String,
) {
    suspend fun run() {
        runCatching {
            val target = findOrCreateChat()
            model.repository.ensureChatExists(target)
            sendReply(target)
        }.also { result -> onResult(result.isSuccess) }
    }

    // Matches by user id or by username (ignoring a leading "@"); otherwise builds a chat for the story's author.
    private fun findOrCreateChat(): ChatEntity =
        model.chats.value.firstOrNull {
            // A blank story username skips name matching, so it never matches chats whose username
            // is also blank.
            it.id == story.userId || (
                story.username.isNotBlank() &&
                    it.username.removePrefix("@").equals(story.username.removePrefix("@"), ignoreCase = true)
                )
        } ?: ChatEntity(story.userId, name = story.name, username = story.username, avatarUrl = story.avatarUrl)

    private suspend fun sendReply(target: ChatEntity) {
        // The caption is cut to 80 characters, and a blank one falls back to a media label: an
        // empty caption with mediaType "PHOTO" gives "Фото".
        val preview = story.caption.take(80).ifBlank {
            if (story.mediaType == "VIDEO") "Видео" else "Фото"
        }
        val message = "Ответ на историю: $preview\n${story.mediaUrl}\n\n${text.trim()}"
        model.repository.sendMessage(
            target.id,
            message,
            model.userProfile.value?.name ?: "Пользователь",
        )
    }
}
