/*
 * Wraps a message as a no-argument action that passes its media to the media-click callback as an
 * image.
 */
package ru.privitec.messenger.ui.components

import ru.privitec.messenger.data.local.MessageEntity

/**
 * Handle image click.
 */
internal class ChatSharedMediaDialogImageClick(private val onMediaClick: (url: String, type: String, fileName: String?, text: String?) -> Unit, private val msg: MessageEntity) : Function0<Unit> {
    override fun invoke() {
        // The type is always "IMAGE", whatever the message holds; a null URL is sent as an empty
        // string.
        onMediaClick.invoke(msg.mediaUrl ?: "", "IMAGE", msg.fileName, msg.text)
    }
}
