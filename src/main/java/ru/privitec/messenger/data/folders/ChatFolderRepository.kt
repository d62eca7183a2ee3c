/*
 * Keeps each user's chat folders as a JSON list in private SharedPreferences, keyed by user id,
 * and publishes the active user's folders as a StateFlow. Deleted folders are hidden from that
 * flow, and the flow is sorted by position. Saving or deleting marks a folder dirty, raises its
 * updatedAt and then starts a sync. Sync pushes dirty folders and merges the server's list back
 * in. The dataLock mutex guards every read-modify-write of the stored list. The networkLock mutex
 * runs syncs one at a time, and no network call is made while dataLock is held.
 */
package ru.privitec.messenger.data.folders

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.network.PrivitecApiClient

fun folderContactKey(chat: ChatEntity): String? {
    val username = chat.username.trim().trimStart('@').lowercase()
    // Groups, channels, family chats and saved messages have no contact key
    if (chat.phone in setOf("Группа", "Канал", "Семья", "Избранное") || chat.id.startsWith("saved")) return null
    return if (username.matches(Regex("[a-z0-9_]{3,}"))) "user:$username" else null
}

/**
 * A folder entry can be either a chat id or a contact key, so a chat matches on either one.
 */
fun folderContains(folder: ChatFolder, chat: ChatEntity): Boolean =
    chat.id in folder.chatIds || folderContactKey(chat)?.let { it in folder.chatIds } == true

/**
 * The right-hand map wins in +, so dirty local folders override remote ones with the same id, and
 * clean local folders missing remotely are dropped.
 */
fun mergeFolders(remote: List<ChatFolder>, local: List<ChatFolder>): List<ChatFolder> =
    (remote.associateBy { it.id } + local.filter { it.dirty }.associateBy { it.id })
        .values.sortedBy { it.position }

class ChatFolderRepository(context: Context, private val api: PrivitecApiClient) {
    private val prefs = context.getSharedPreferences("chat_folders", Context.MODE_PRIVATE)

    private val gson = Gson()
    private val dataLock = Mutex()
    private val networkLock = Mutex()
    private var activeUser: String? = null

    private val _folders = MutableStateFlow<List<ChatFolder>>(emptyList())
    val folders: StateFlow<List<ChatFolder>> = _folders.asStateFlow()

    /**
     * A missing key reads as "[]", and malformed JSON yields an empty list instead of throwing.
     */
    private fun read(uid: String): List<ChatFolder> = runCatching {
        gson.fromJson<List<ChatFolder>>(prefs.getString(uid, "[]"), object : TypeToken<List<ChatFolder>>() {}.type).orEmpty()
    }.getOrDefault(emptyList())

    private fun write(uid: String, items: List<ChatFolder>) {
        prefs.edit().putString(uid, gson.toJson(items)).commit()
        // Only the active user's list reaches the flow, which keeps tombstones hidden.
        if (activeUser == uid) _folders.value = items.filterNot { it.deleted }.sortedBy { it.position }
    }

    suspend fun activate(uid: String?) {
        dataLock.withLock {
            activeUser = uid
            _folders.value = uid?.let { read(it).filterNot { folder -> folder.deleted }.sortedBy { folder -> folder.position } }.orEmpty()
        }
        // A null uid clears the flow and skips sync.
        if (uid != null) sync(uid)
    }

    suspend fun save(uid: String, id: String?, name: String, ids: List<String>) {
        dataLock.withLock {
            val items = read(uid)
            val previous = items.firstOrNull { it.id == id }
            // The new time is always above the previous one: with a previous time of 1000 and a
            // clock of 900 it becomes 1001, so sync can tell this edit from an earlier one.
            val now = maxOf(System.currentTimeMillis(), (previous?.updatedAt ?: 0L) + 1)
            val item = ChatFolder(
                id = id ?: UUID.randomUUID().toString(),
                name = name.trim().take(40),
                chatIds = ids.distinct(),
                updatedAt = now,
                position = previous?.position ?: now,
                dirty = true
            )
            // The name is trimmed and capped at 40 characters, and a blank name throws before
            // anything is written.
            require(item.name.isNotBlank())
            write(uid, items.filterNot { it.id == item.id } + item)
        }
        sync(uid)
    }

    suspend fun delete(uid: String, id: String) {
        dataLock.withLock {
            write(uid, read(uid).map {
                // A tombstone is kept as dirty and deleted, so sync can send the deletion.
                if (it.id == id) it.copy(updatedAt = maxOf(System.currentTimeMillis(), it.updatedAt + 1), dirty = true, deleted = true) else it
            })
        }
        sync(uid)
    }

    // Pushes locally changed folders to the server, then merges the server's list into local storage.
    suspend fun sync(uid: String): Unit = networkLock.withLock {
        // Only a snapshot is taken under dataLock, so edits can go ahead during network calls.
        val pending = dataLock.withLock { read(uid).filter { it.dirty } }
        for (item in pending) {
            val ok = if (item.deleted) api.deleteChatFolder(uid, item.id) else api.saveChatFolder(uid, item)
            // A failed item stays dirty and is retried on the next sync.
            if (!ok) continue
            dataLock.withLock {
                val latest = read(uid)
                write(uid, latest.mapNotNull { current ->
                    when {
                        // If the folder was edited again while the request was in flight, its
                        // updatedAt differs, so the newer version stays dirty.
                        current.id != item.id || current.updatedAt != item.updatedAt -> current
                        item.deleted -> null
                        else -> current.copy(dirty = false)
                    }
                })
            }
        }
        // A null response skips the merge.
        api.getChatFolders(uid)?.let { remote -> dataLock.withLock { write(uid, mergeFolders(remote, read(uid))) } }
    }
}
