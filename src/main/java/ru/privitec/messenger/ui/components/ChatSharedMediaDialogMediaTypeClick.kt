package ru.privitec.messenger.ui.components

import ru.privitec.messenger.data.local.MessageEntity

/**
 * Handle a media click, passing the message's own media type.
 */
internal class ChatSharedMediaDialogMediaTypeClick(private val onMediaClick: (url: String, type: String, fileName: String?, text: String?) -> Unit, private val msg: MessageEntity) : Function0<Unit> {
    /**
     * The message's own mediaType is forwarded unchanged; a null URL becomes an empty string.
     */
    override fun invoke() {
        onMediaClick.invoke(msg.mediaUrl ?: "", msg.mediaType, msg.fileName, msg.text)
    }
}
