/*
 * Shows a photo-only gallery picker for changing a group chat's avatar. When the user picks, the
 * first chosen item goes to uploadGroupAvatar on the IO dispatcher, together with the chat, the
 * user id and the callback and state to update. Picking and dismissing both hide the picker by
 * setting showGalleryPicker to false.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.components.PrivitecGalleryPicker
import ru.privitec.messenger.ui.components.GalleryMediaItem

@Composable
internal fun AnimatedVisibilityScope.GroupAvatarGalleryPicker(
    scope: CoroutineScope,
    context: Context,
    currentUserId: String,
    chat: ChatEntity,
    onChatUpdated: (ChatEntity) -> Unit,
    showGalleryPicker: MutableState<Boolean>,
    groupAvatarState: MutableState<String>
) {
    val onGalleryClose = { showGalleryPicker.value = false }

    // Only the first selected item is used, and the picker's String and Boolean arguments are
    // ignored; an empty list just closes the picker.
    val onGalleryPick = { items: List<GalleryMediaItem>, _: String, _: Boolean ->
        val item = items.firstOrNull()
        if (item != null) {
            // The launch is not awaited, so the picker closes at once while the work runs in the
            // caller's scope.
            scope.launch(Dispatchers.IO) {
                uploadGroupAvatar(context, item, currentUserId, chat, onChatUpdated, groupAvatarState)
            }
        }
        showGalleryPicker.value = false
    }

    PrivitecGalleryPicker(
        onDismiss = onGalleryClose,
        onSendMedia = onGalleryPick,
        onlyPhotos = true
    )
}
