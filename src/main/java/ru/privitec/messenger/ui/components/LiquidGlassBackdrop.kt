package ru.privitec.messenger.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/** Backdrop graphics layer together with its observable origin offset. */
class LiquidGlassBackdrop internal constructor(
    internal val layer: GraphicsLayer?,
) {
    /**
     * Origin is held in Compose state, so code that reads it during composition or drawing updates
     * when it changes.
     */
    internal var origin: Offset by mutableStateOf(Offset.Zero)
}
