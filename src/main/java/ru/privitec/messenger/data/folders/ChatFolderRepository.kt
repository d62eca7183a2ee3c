package ru.privitec.messenger.data.folders

import ru.privitec.messenger.data.local.ChatEntity

fun folderContactKey(chat: ChatEntity): String? {
    val username = chat.username.trim().trimStart('@').lowercase()
    // Groups, channels, family chats and saved messages have no contact key
    if (chat.phone in setOf("Группа", "Канал", "Семья", "Избранное") || chat.id.startsWith("saved")) return null
    // Only usernames of three or more [a-z0-9_] characters become keys.
    return if (username.matches(Regex("[a-z0-9_]{3,}"))) "user:$username" else null
}

fun folderContains(folder: ChatFolder, chat: ChatEntity): Boolean =
    chat.id in folder.chatIds || folderContactKey(chat)?.let { it in folder.chatIds } == true

/**
 * Dirty local copies override remote folders sharing an id; clean local ones are dropped.
 */
fun mergeFolders(remote: List<ChatFolder>, local: List<ChatFolder>): List<ChatFolder> =
    (remote.associateBy { it.id } + local.filter { it.dirty }.associateBy { it.id })
        .values.sortedBy { it.position }
