/*
 * Toggles a shared controls-visibility flag on each single tap in the pointer input block, so taps
 * alternate between showing and hiding.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Tap для переключения UI панелей
 */
internal suspend fun PointerInputScope.detectControlsTap(
    controlsVisible: MutableState<Boolean>
) {
    detectTapGestures(
        onTap = { controlsVisible.value = !controlsVisible.value }
    )
}
