/*
 * Applies pinch and pan gestures to shared scale and offset states. Zoom stays within 1x to 5x,
 * and panning is kept only while zoomed in.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Pinch-to-zoom жест
 */
internal suspend fun PointerInputScope.detectPinchZoom(
    scale: MutableFloatState,
    offset: MutableState<Offset>
) {
    detectTransformGestures { _, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        
        // At 1x the offset resets so the image stays centred; for example, scale 2 times zoom 0.4
        // clamps to 1.
        if (scale.floatValue > 1f) {
            offset.value += pan
        } else {
            offset.value = Offset.Zero
        }
    }
}
