/*
 * Turns one story tap, after a short wait, into backward or forward navigation or a play/pause
 * toggle depending on where it lands across the width.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * If the calling job is cancelled during the wait, delay throws CancellationException, so nothing
 * below it runs.
 */
internal suspend fun handleStoryTap(
    x: Float,
    width: Int,
    lastTapAt: MutableLongState,
    scope: CoroutineScope,
    tapJob: MutableState<Job?>,
    changing: MutableState<Boolean>,
    advanced: MutableState<Boolean>,
    previous: State<() -> Unit>,
    slide: Animatable<Float, AnimationVector1D>,
    direction: MutableIntState,
    viewportWidth: MutableFloatState,
    currentNext: State<() -> Unit>,
    playing: MutableState<Boolean>
) {
    delay(280L)
    // lastTapAt is cleared only once the wait has finished.
    lastTapAt.longValue = 0L
    // Left 30% goes back, right 30% goes forward, the middle toggles playback.
    when {
        // With width 1000, x 299 goes back and x 701 goes forward, but x exactly 300 or 700
        // toggles playback because both bounds are strict.
        x < width * 0.3f -> navigateStory(scope, tapJob, changing, advanced, previous, slide, direction, viewportWidth, currentNext, forward = false)
        x > width * 0.7f -> navigateStory(scope, tapJob, changing, advanced, previous, slide, direction, viewportWidth, currentNext, forward = true)
        else -> playing.value = !playing.value
    }
}
