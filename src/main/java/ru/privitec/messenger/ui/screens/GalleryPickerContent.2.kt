package ru.privitec.messenger.ui.screens

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.components.PrivitecGalleryPicker
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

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
        // Only the first picked item is used and the other two callback arguments are ignored. The
        // picker closes after any selection.
        PrivitecGalleryPicker(onDismiss = { showCustomGalleryPicker.value = false }, onSendMedia = { items, _, _ ->
                val picked = items.firstOrNull()
                if (picked != null) {
                    val user = currentUser.value
                    // With no loaded user, no profile update is sent.
                    if (user != null) {
                        // The other fields are re-sent from the current user, so only the avatar
                        // URL changes.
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
