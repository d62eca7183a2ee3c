/*
 * Builds a sticker from the viewed media and stores it through PrivitecStickerManager. It then
 * sets the shared saved flag and shows a short toast.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.stickers.PrivitecStickerManager

/**
 * Сохранение в любимые стикеры
 */
internal suspend fun saveFavoriteSticker(
    context: Context,
    fileName: String?,
    mediaUrl: String,
    isStickerSaved: MutableState<Boolean>
) {
    // The id embeds the current millisecond time; a null file name falls back to a fixed label.
    val favoriteSticker = PrivitecSticker(
        id = "fav_stk_${System.currentTimeMillis()}",
        name = fileName ?: "Стикер ⭐",
        previewUrl = mediaUrl,
        true
    )
    PrivitecStickerManager.saveSticker(context, favoriteSticker)
    // If saveSticker throws, neither this flag nor the toast is reached.
    isStickerSaved.value = true
    Toast.makeText(context, "⭐ Стикер добавлен в вашу панель!", Toast.LENGTH_SHORT).show()
}
