package ru.privitec.messenger.ui.components

import androidx.compose.runtime.MutableFloatState
import kotlin.random.Random

/**
 * Sets a random amplitude between 0.15 and 0.75 for the waveform animation.
 */
internal suspend fun randomAmplitude(audioAmplitude: MutableFloatState) {
    // nextFloat is in [0, 1), so the result lies in [0.15, 0.75).
    audioAmplitude.floatValue = 0.15f + Random.nextFloat() * 0.6f
}
