/*
 * Applies an avatar URL the server has accepted. It passes the URL to the avatar state, hands the
 * caller a chat copy carrying it, and shows a confirmation toast.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast

internal fun applyGroupAvatar(
    gUrl: String,
    onChatUpdated: ((ru.privitec.messenger.data.local.ChatEntity) -> Unit)?,
    chat: ru.privitec.messenger.data.local.ChatEntity,
    context: Context,
    groupAvatarState: androidx.compose.runtime.MutableState<String>,
) {
    updateGroupAvatarState(groupAvatarState, gUrl)
    onChatUpdated?.invoke(chat.copy(avatarUrl = gUrl))
    Toast.makeText(context, "Аватарка группы обновлена!", Toast.LENGTH_SHORT).show()
}
