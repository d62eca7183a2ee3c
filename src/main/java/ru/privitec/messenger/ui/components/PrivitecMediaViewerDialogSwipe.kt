/*
 * Turns horizontal drags into previous or next navigation. Drag distance builds up in a shared
 * offset, and on release a shift beyond 80 pixels picks the neighbouring item. The offset resets
 * after every end or cancel.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Swipe для переключения медиа
 */
internal suspend fun PointerInputScope.detectSwipe(
    onPrevious: (() -> Unit)?,
    onNext: (() -> Unit)?,
    dragOffsetX: MutableFloatState,
    scale: MutableFloatState
) {
    detectHorizontalDragGestures(
        onDragEnd = {
            if (dragOffsetX.floatValue > 80f && onPrevious != null) {
                // A positive offset is a rightward drag, so +120 goes to the previous item; a null
                // callback makes that direction do nothing.
                onPrevious()
            } else if (dragOffsetX.floatValue < -80f && onNext != null) {
                onNext()
            }
            dragOffsetX.floatValue = 0f
        },
        onDragCancel = {
            dragOffsetX.floatValue = 0f
        },
        onHorizontalDrag = { _, dragAmount ->
            if (scale.floatValue <= 1.05f) {
                // Above 1.05x, drags add nothing here, so they cannot trigger navigation.
                dragOffsetX.floatValue += dragAmount
            }
        }
    )
}
