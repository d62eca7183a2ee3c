/*
 * Keeps a process-wide set of blocked ids in a StateFlow, loaded from a Gson JSON file in the
 * app's files directory by init and rewritten whole on each toggle. Until init runs, the set is
 * empty. Read and write failures are swallowed, so a failed write keeps the change in memory only.
 */
package ru.privitec.messenger.data.local

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PrivitecBlockManager {
    private val gson = Gson()
    private const val BLOCKED_FILE = "privitec_blocked_contacts.json"

    private val _blockedUserIds = MutableStateFlow<Set<String>>(emptySet())
    val blockedUserIds: StateFlow<Set<String>> = _blockedUserIds.asStateFlow()

    fun init(context: Context) {
        try {
            val file = File(context.filesDir, BLOCKED_FILE)
            if (file.exists()) {
                val json = file.readText()
                val type = object : TypeToken<Set<String>>() {}.type
                // A file holding JSON null makes fromJson return null, which becomes an empty set.
                _blockedUserIds.value = gson.fromJson(json, type) ?: emptySet()
            }
        } catch (_: Exception) {}
    }

    fun isBlocked(chatId: String): Boolean {
        return _blockedUserIds.value.contains(chatId)
    }

    /**
     * Returns the new state. Example: with {a}, toggleBlock(a) leaves {} and returns false.
     */
    fun toggleBlock(context: Context, chatId: String): Boolean {
        val current = _blockedUserIds.value.toMutableSet()
        val willBeBlocked: Boolean
        if (current.contains(chatId)) {
            current.remove(chatId)
            willBeBlocked = false
        } else {
            current.add(chatId)
            willBeBlocked = true
        }
        // The new set is published before the write, so collectors see it even if saving fails.
        _blockedUserIds.value = current

        try {
            val file = File(context.filesDir, BLOCKED_FILE)
            file.writeText(gson.toJson(current))
        } catch (_: Exception) {}

        return willBeBlocked
    }
}
