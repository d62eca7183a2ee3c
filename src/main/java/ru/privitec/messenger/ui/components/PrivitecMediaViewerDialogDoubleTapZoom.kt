package ru.privitec.messenger.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Double-tap для зума
 */
internal suspend fun PointerInputScope.detectDoubleTapZoom(
    scale: MutableFloatState,
    offset: MutableState<Offset>,
    onTap: ((Offset) -> Unit)? = null
) {
    // Any zoom above 1x returns to 1x, and 1x jumps to 2.5x. The offset clears both ways,
    // re-centring the image. A single tap goes to onTap: this detector takes the tap from any
    // tap detector around it.
    detectTapGestures(
        onTap = onTap,
        onDoubleTap = {
            scale.floatValue = if (scale.floatValue > 1f) {
                1f
            } else {
                2.5f
            }
            offset.value = Offset.Zero
        }
    )
}
