/*
 * Two avatar gallery pickers. Each sets its visibility flag to false on dismiss and after every
 * selection. The first only keeps the chosen photo's URI in avatarUri. The second at once calls
 * updateProfile with the picked URI.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.components.PrivitecGalleryPicker
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * Gallery picker of the profile edit form: the photo is kept in avatarUri until the form is saved.
 */
@Composable
internal fun AnimatedVisibilityScope.GalleryPickerContent(
    avatarUri: MutableState<String?>,
    context: Context,
    showGalleryPicker: MutableState<Boolean>,
) {
    // The callback still checks isVideo itself and shows a separate toast when no photo is among
    // the picked items.
    PrivitecGalleryPicker(
        onDismiss = {
            showGalleryPicker.value = false
        },
        onSendMedia = remember(avatarUri, context) {
            { items, _, _ ->
                val photo = items.firstOrNull { !it.isVideo }
                // For items [video, photoA, photoB], photoA's uri becomes avatarUri and the rest
                // are ignored.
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
                // Runs on both branches, so the picker closes even when only videos were picked.
                showGalleryPicker.value = false
            }
        },
        onlyPhotos = true
    )
}

/**
 * Gallery picker used to replace the profile avatar with the first selected item.
 */
@Composable
internal fun AnimatedVisibilityScope.GalleryPickerContent(
    currentUser: State<UserEntity?>,
    viewModel: MessengerViewModel,
    context: Context,
    showCustomGalleryPicker: MutableState<Boolean>,
) {
        // Takes the first item whatever its type, and this callback is not wrapped in remember.
        PrivitecGalleryPicker(onDismiss = { showCustomGalleryPicker.value = false }, onSendMedia = { items, _, _ ->
                val picked = items.firstOrNull()
                if (picked != null) {
                    // Name, phone, username, bio and status are copied from the current user and
                    // only avatarUrl changes; nothing is sent while currentUser holds null.
                    val user = currentUser.value
                    if (user != null) {
                        viewModel.updateProfile(
                            name = user.name,
                            phone = user.phone,
                            username = user.username,
                            bio = user.bio,
                            status = user.status,
                            avatarUrl = picked.uri
                        )
                    }
                    android.widget.Toast.makeText(context, "✓ Аватар успешно обновлен из галереи!", android.widget.Toast.LENGTH_SHORT).show()
                }
                showCustomGalleryPicker.value = false
            }, true)
}
