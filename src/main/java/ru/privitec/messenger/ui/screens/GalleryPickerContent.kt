package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.privitec.messenger.ui.components.PrivitecGalleryPicker

@Composable
internal fun AnimatedVisibilityScope.GalleryPickerContent(
    avatarUri: MutableState<String?>,
    context: Context,
    showGalleryPicker: MutableState<Boolean>,
) {
    // The callback is remembered per avatarUri and context, so recompositions reuse it.
    PrivitecGalleryPicker(
        onDismiss = {
            showGalleryPicker.value = false
        },
        onSendMedia = remember(avatarUri, context) {
            { items, _, _ ->
                val photo = items.firstOrNull { !it.isVideo }
                // Only the first picked item that is not a video is used. An empty list also takes
                // the video warning branch.
                if (photo != null) {
                    avatarUri.value = photo.uri
                    Toast.makeText(context, "Фото установлено на аватар!", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(
                        context,
                        "Видео нельзя ставить на аватарку. Выберите фото!",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // The picker closes in both branches, whether or not the avatar changed.
                showGalleryPicker.value = false
            }
        },
        onlyPhotos = true
    )
}
