/*
 * Reads one touch gesture on a story viewer, from the first finger down until every finger is
 * lifted, and turns it into a zoom or pan, a swipe that changes story, a dismiss, a double-tap
 * like or a single tap. The Compose state objects passed in belong to the caller, so drag, pause,
 * zoom and slide changes show on screen while the gesture is still running. Playback is paused at
 * the first down and resumed in the finally block. Once the fingers are lifted, the outcome is
 * handed to navigateStory, advanceStory, snapSlideBack, likeStory or handleStoryTap.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.network.PrivitecApiClient

/**
 * After release, outcomes are checked in a fixed order: zoom first, then swipes, then long press,
 * then double tap, and a single tap last.
 */
internal suspend fun AwaitPointerEventScope.storyGestures(
    isVideo: Boolean,
    scope: CoroutineScope,
    onDismiss: () -> Unit,
    tapJob: androidx.compose.runtime.MutableState<Job?>,
    paused: androidx.compose.runtime.MutableState<Boolean>,
    scale: androidx.compose.runtime.MutableFloatState,
    pan: androidx.compose.runtime.MutableState<Offset>,
    dragging: androidx.compose.runtime.MutableState<Boolean>,
    transitioning: androidx.compose.runtime.MutableState<Boolean>,
    slideOffset: Animatable<Float, AnimationVector1D>,
    advanced: androidx.compose.runtime.MutableState<Boolean>,
    onPrevStory: androidx.compose.runtime.State<() -> Unit>,
    navDirection: androidx.compose.runtime.MutableIntState,
    contentWidthPx: androidx.compose.runtime.MutableFloatState,
    onNextStory: androidx.compose.runtime.State<() -> Unit>,
    lastTapAt: androidx.compose.runtime.MutableLongState,
    lastTapPos: androidx.compose.runtime.MutableState<Offset>,
    likeBusy: androidx.compose.runtime.MutableState<Boolean>,
    engagementRevision: androidx.compose.runtime.MutableIntState,
    apiClient: PrivitecApiClient,
    story: PrivitecApiClient.PrivitecStory,
    currentUserId: String,
    heartScale: Animatable<Float, AnimationVector1D>,
    context: Context,
    engagement: androidx.compose.runtime.MutableState<PrivitecApiClient.StoryEngagement>,
    showFloatingReaction: androidx.compose.runtime.MutableState<String>,
    storyPlaying: androidx.compose.runtime.MutableState<Boolean>,
) {
    val down = awaitFirstDown()
    // Cancels the job launched by the previous gesture's tap, if there is one, before this gesture
    // is handled.
    tapJob.value?.cancel()
    paused.value = true
    val downTime = down.uptimeMillis
    var totalDragX = 0f
    var totalDragY = 0f
    var gestureHadMovement = false
    var wasZoom = false
    // Latest pointer time of the most recent event in this gesture
    var eventTime = 0L
    try {
        do {
            val event = awaitPointerEvent()
            val anyPressed = event.changes.any { it.pressed }
            // The event time is kept for the long-press and double-tap timing checks after the
            // loop.
            eventTime = event.changes.maxOf { it.uptimeMillis }
            val panDelta = event.calculatePan()
            val pinch = event.calculateZoom()
            val fingerCount = event.changes.count { it.pressed }

            // Two or more fingers count as a pinch. For video the scale is left alone, but wasZoom
            // is still set so the release does no navigation.
            if (fingerCount >= 2) {
                wasZoom = true
                gestureHadMovement = true
                if (!isVideo) {
                    // For example, a scale of 2 with a pinch factor of 3 gives 6, which is clamped
                    // to 4.
                    scale.floatValue = (scale.floatValue * pinch).coerceIn(1f, 4f)
                    // Pan is reset once the content is back to about unzoomed size, so no leftover
                    // offset remains.
                    pan.value = if (scale.floatValue <= 1.01f) Offset.Zero else pan.value + panDelta
                }
                event.changes.forEach { it.consume() }
            } else if (!isVideo && scale.floatValue > 1.01f) {
                pan.value = pan.value + panDelta
                event.changes.forEach { it.consume() }
                gestureHadMovement = true
            } else if (!wasZoom) {
                totalDragX += panDelta.x
                totalDragY += panDelta.y
                val slop = viewConfiguration.touchSlop
                // Totals build up from the first down, so the first event past touch slop on
                // either axis carries the full distance moved.
                if (abs(totalDragX) > slop || abs(totalDragY) > slop) {
                    dragging.value = true
                    gestureHadMovement = true
                    event.changes.forEach { it.consume() }
                    // Only horizontal drag moves the slide, and it is not updated while a
                    // transition animation is running.
                    if (!transitioning.value) scope.launch {
                        slideOffset.snapTo(totalDragX)
                    }
                }
            }
        } while (anyPressed)

        // A zoom gesture never navigates. A release below 1.08 snaps back to 1 (for example 1.05
        // becomes 1), while 1.5 stays zoomed.
        if (wasZoom || scale.floatValue > 1.01f) {
            if (scale.floatValue < 1.08f) {
                scale.floatValue = 1f
                pan.value = Offset.Zero
            }
            return
        }

        if (gestureHadMovement) {
            val horizontal = abs(totalDragX)
            val threshold = 72.dp.toPx()
            // Horizontal movement beyond 72dp wins over vertical movement. A drag to the left
            // (negative x) moves forward.
            if (horizontal > threshold) {
                navigateStory(
                    scope = scope,
                    tapJob = tapJob,
                    transitioning = transitioning,
                    advanced = advanced,
                    onPrevStory = onPrevStory,
                    slideOffset = slideOffset,
                    navDirection = navDirection,
                    contentWidthPx = contentWidthPx,
                    onNextStory = onNextStory,
                    forward = totalDragX < 0f,
                )
            } else if (totalDragY < -100.dp.toPx()) {
                // This is reached only when horizontal movement is at most 72dp. An upward drag
                // past 100dp (negative totalDragY) advances.
                advanceStory(
                    scope = scope,
                    tapJob = tapJob,
                    transitioning = transitioning,
                    advanced = advanced,
                    onPrevStory = onPrevStory,
                    slideOffset = slideOffset,
                    navDirection = navDirection,
                    contentWidthPx = contentWidthPx,
                    onNextStory = onNextStory,
                )
            } else if (totalDragY > 120.dp.toPx()) {
                // A downward drag past 120dp closes the viewer.
                onDismiss()
            } else {
                // A small drag that matches none of the above animates the slide back into place.
                scope.launch { snapSlideBack(slideOffset) }
            }
            return
        }

        // A press held at least the long-press timeout only pauses, and releasing it does nothing
        // more.
        if (eventTime - downTime >= viewConfiguration.longPressTimeoutMillis) {
            return
        }
        val now = eventTime
        val prevTap = lastTapAt.longValue
        // A double tap needs a previous tap less than 300ms earlier; for example, a tap at 1000ms
        // followed by one at 1250ms gives 250.
        if (prevTap > 0L && now - prevTap < 300L) {
            val distance = (down.position - lastTapPos.value).getDistance()
            if (distance < 80.dp.toPx()) {
                // Clearing the time stops a third quick tap from counting as another double tap.
                lastTapAt.longValue = 0L
                likeStory(
                    scope = scope,
                    tapJob = tapJob,
                    likeBusy = likeBusy,
                    engagementRevision = engagementRevision,
                    apiClient = apiClient,
                    story = story,
                    currentUserId = currentUserId,
                    heartScale = heartScale,
                    context = context,
                    engagement = engagement,
                    showFloatingReaction = showFloatingReaction,
                    animateFromTap = true,
                )
                return
            }
        }
        // Stores this tap as the first half of a possible double tap.
        lastTapAt.longValue = now
        lastTapPos.value = down.position
        val x = down.position.x
        val width = size.width
        // The job is stored so the next gesture can cancel it at its first down.
        tapJob.value = scope.launch {
            handleStoryTap(
                x,
                width,
                lastTapAt,
                scope,
                tapJob,
                transitioning,
                advanced,
                onPrevStory,
                slideOffset,
                navDirection,
                contentWidthPx,
                onNextStory,
                storyPlaying,
            )
        }
    } finally {
        // This runs on normal return and on cancellation, so playback never stays paused by this
        // gesture.
        paused.value = false
        dragging.value = false
    }
}
