/*
 * Sends its emoji as a sticker and then calls the close callback.
 */
package ru.privitec.messenger.ui.components

/**
 * Обработчик клика по emoji стикеру
 */
internal class EmojiStickerSendAction(
    private val onSendSticker: (String, String) -> Unit,
    private val emoji: String,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // The source gets an emoji: prefix, and the label reads as an animated emoji.
        onSendSticker("emoji:$emoji", "Анимированный $emoji")
        onClose()
    }
}
