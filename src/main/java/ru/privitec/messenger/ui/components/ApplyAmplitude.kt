package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableFloatState

/**
 * Sets the audio waveform amplitude to [normAmp].
 */
internal suspend fun applyAmplitude(
    normAmp: Float,
    audioAmplitude: MutableFloatState,
) {
    // Composables reading this state recompose when the value changes.
    audioAmplitude.floatValue = normAmp
}
