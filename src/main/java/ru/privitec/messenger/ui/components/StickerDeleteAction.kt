/*
 * Marks a custom sticker as pending deletion by writing it into shared Compose state.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableState

/**
 * Отмечает пользовательский стикер для удаления
 */
internal class StickerDeleteAction(
    private val sticker: PrivitecSticker,
    private val stickerToDelete: MutableState<PrivitecSticker?>
) : () -> Unit {
    override fun invoke() {
        // Non-custom stickers leave the state untouched.
        if (sticker.isCustom) {
            stickerToDelete.value = sticker
        }
    }
}
