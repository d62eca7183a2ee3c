package ru.privitec.messenger.ui.components

import ru.privitec.messenger.data.local.MessageEntity

/**
 * Handle a click on a file's inner action.
 */
internal class ChatSharedMediaDialogFileClickInner(private val onFileClick: (name: String, url: String) -> Unit, private val msg: MessageEntity) : Function0<Unit> {
    /**
     * Same arguments as the outer file click: name defaults to "file", URL to empty.
     */
    override fun invoke() {
        onFileClick.invoke(msg.fileName ?: "file", msg.mediaUrl ?: "")
    }
}
