/*
 * Filters each emitted chat list and then passes it on. A saved chat is kept only if it is the
 * account's own chat or the first other saved chat in the list. Chat cards that share a folder
 * contact key are then collapsed to the first card.
 */
package ru.privitec.messenger.data.repository

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.folders.folderContactKey
import ru.privitec.messenger.data.local.ChatEntity

// ── Chats ─────────────────────────────────────────────────────────────────────

internal class ChatListFlowCollector(
    val collector: FlowCollector<List<ChatEntity>>,
    val accountId: String,
) : FlowCollector<List<ChatEntity>> {
    override suspend fun emit(rawList: List<ChatEntity>) {
        // The flag is created fresh for each emission, so each list may keep one extra saved chat.
        val seenSaved = AtomicBoolean(false)

        val filtered = rawList.filter { chat ->
            val isSavedChat = chat.name == "Избранное" || chat.phone == "Избранное" || chat.id.startsWith("saved")
            if (isSavedChat) {
                // The own saved chat is always kept, even after another saved chat was kept, so a
                // list with saved_x, saved_acc and saved_y keeps the first two.
                if (chat.id == "saved_$accountId") true
                else if (!seenSaved.get()) {
                    seenSaved.set(true)
                    true
                } else false
            } else {
                true
            }
        }
        collector.emit(filtered.collapseContactCards())
    }
}

// Несколько карточек одного контакта (тот же ник) сводятся к первой из них
internal fun List<ChatEntity>.collapseContactCards(): List<ChatEntity> =
    distinctBy { folderContactKey(it) ?: it.id }
