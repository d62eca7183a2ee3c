/*
 * Sends the sticker's preview URL and name, then calls the close callback.
 */
package ru.privitec.messenger.ui.components

/**
 * Обработчик нажатия на стикер
 */
internal class StickerSendAction(
    private val onSendSticker: (String, String) -> Unit,
    private val sticker: PrivitecSticker,
    private val onClose: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Close runs only after the send callback returns.
        onSendSticker(sticker.previewUrl, sticker.name)
        onClose()
    }
}
