/*
 * Shows a photo-only gallery picker for setting a chat's wallpaper. Picking stores the first
 * chosen item's uri for this chat id through PrivitecWallpaperManager and shows a confirmation
 * toast. Picking and dismissing both hide the picker.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.local.PrivitecWallpaperManager
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.components.PrivitecGalleryPicker
import ru.privitec.messenger.ui.components.GalleryMediaItem

@Composable
internal fun AnimatedVisibilityScope.WallpaperGalleryPicker(
    context: Context,
    chat: ChatEntity,
    showWallpaperGalleryPicker: MutableState<Boolean>
) {
    val onGalleryClose = { showWallpaperGalleryPicker.value = false }

    // Only the first item counts, and the extra picker arguments are ignored; an empty list closes
    // the picker without touching the wallpaper or showing the toast.
    val onGalleryPick = { items: List<GalleryMediaItem>, _: String, _: Boolean ->
        val item = items.firstOrNull()
        if (item != null) {
            // This runs directly in the callback, with no coroutine, before the toast appears.
            PrivitecWallpaperManager.setWallpaper(context, chat.id, item.uri)
            Toast.makeText(context, "Обои для чата установлены!", Toast.LENGTH_SHORT).show()
        }
        showWallpaperGalleryPicker.value = false
    }

    PrivitecGalleryPicker(
        onDismiss = onGalleryClose,
        onSendMedia = onGalleryPick,
        onlyPhotos = true
    )
}
