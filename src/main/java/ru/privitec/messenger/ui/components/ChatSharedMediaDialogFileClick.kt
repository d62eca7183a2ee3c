/*
 * Wraps a message as a no-argument action that reports its file name and media URL to the
 * file-click callback.
 */
package ru.privitec.messenger.ui.components

import ru.privitec.messenger.data.local.MessageEntity

/**
 * Handle FILE media click.
 */
internal class ChatSharedMediaDialogFileClick(private val onFileClick: (name: String, url: String) -> Unit, private val msg: MessageEntity) : Function0<Unit> {
    override fun invoke() {
        // A null name is sent as "file", a null URL as an empty string.
        onFileClick.invoke(msg.fileName ?: "file", msg.mediaUrl ?: "")
    }
}
