/*
 * Draws a compact audio bar that mirrors the shared playback state held by the audio player
 * manager. When that state is expanded, it also draws a modal bottom sheet with the full player.
 * Every displayed value is collected from the manager's flows, so taps only call manager methods
 * (toggle, seek, stop, expand) and the bar redraws when a flow emits. The slider drag state and
 * the disc rotation are owned here and handed to the sheet along with the playback states. Two
 * small helpers format a millisecond time and a speed chip label.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.media.PrivitecAudioPlayerManager
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Мини-плеер над чатом: виден, пока в PrivitecAudioPlayerManager есть трек. Стрелка раскрывает
 * шторку PrivitecAudioPlayerSheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivitecAudioPlayerWidget(modifier: Modifier = Modifier) {
    // Everything collected or remembered sits above the early return, so the drag state and the
    // animation persist across recompositions in which no track is loaded.
    val track = PrivitecAudioPlayerManager.track.collectAsState()
    val isPlaying = PrivitecAudioPlayerManager.isPlaying.collectAsState()
    val currentPosMs = PrivitecAudioPlayerManager.currentPosMs.collectAsState()
    val durationMs = PrivitecAudioPlayerManager.durationMs.collectAsState()
    val playbackSpeed = PrivitecAudioPlayerManager.playbackSpeed.collectAsState()
    val isExpanded = PrivitecAudioPlayerManager.isExpanded.collectAsState()
    // Drag flag and dragged fraction are owned here and passed into the sheet. While the flag is
    // true, the progress handed over ignores the playback position.
    val isUserDraggingSlider = remember { mutableStateOf(false) }
    val userSliderPos = remember { mutableFloatStateOf(0f) }
    // One full turn every 6000 ms at constant speed, restarting from 0 each cycle. Nothing here
    // ties the angle to isPlaying, so it keeps advancing while paused.
    val rotationAngle = rememberInfiniteTransition(label = "audioDisc").animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing)),
        label = "audioDiscRotation"
    )
    // Without a track nothing is drawn, neither bar nor sheet, even if the manager still reports
    // expanded.
    val current = track.value ?: return
    // Fraction played, for example 30 000 ms of 120 000 ms gives 0.25. A position past the end is
    // clamped to 1, and a zero or negative duration yields 0 instead of dividing.
    val effectiveProgress = if (isUserDraggingSlider.value) userSliderPos.floatValue
        else if (durationMs.value > 0) (currentPosMs.value.toFloat() / durationMs.value).coerceIn(0f, 1f) else 0f
    val icons = AudioPlayerIcons

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(Color(0xFF141414))
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Flips expansion through the manager rather than locally, so the sheet below opens or
        // closes when the flow emits. The icon follows the current value.
        IconButton(
            onClick = { PrivitecAudioPlayerManager.setExpanded(!isExpanded.value) },
            content = (if (isExpanded.value) icons.collapseIcon else icons.expandIcon) as @Composable () -> Unit
        )
        // The manager flips the state, and the collected flow then swaps the icon and its content
        // description together.
        IconButton(onClick = { PrivitecAudioPlayerManager.togglePlayPause() }) {
            Icon(
                if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying.value) "Пауза" else "Воспроизвести",
                tint = neonYellow
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            // A null title falls back to a generic label. One line with ellipsis keeps the bar
            // height fixed for long titles.
            Text(
                text = current.title ?: "Аудиозапись",
                color = textWhite,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // Uses the real position, not the dragged one, for example "1:05 / 3:20".
            Text(
                text = formatAudioTime(currentPosMs.value) + " / " + formatAudioTime(durationMs.value),
                color = textGray,
                fontSize = 11.sp
            )
        }
        // Asks for a 10 000 ms step back. No limit at the start of the track is applied here.
        IconButton(
            onClick = { PrivitecAudioPlayerManager.seekBy(-10_000) },
            content = icons.replay10Icon as @Composable () -> Unit
        )
        IconButton(
            onClick = { PrivitecAudioPlayerManager.seekBy(10_000) },
            content = icons.forward10Icon as @Composable () -> Unit
        )
        // Stops playback. Only the close icon differs between playing and idle.
        IconButton(
            onClick = { PrivitecAudioPlayerManager.stop() },
            content = (if (isPlaying.value) icons.closeIcon else icons.closeIconIdle) as @Composable () -> Unit
        )
    }

    // Dismissing the sheet by swipe or outside tap writes false back to the manager, so the bar's
    // toggle and the sheet always read the same flag.
    if (isExpanded.value) {
        // skipPartiallyExpanded makes the sheet open straight to full height, and the drag handle
        // is removed.
        ModalBottomSheet(
            onDismissRequest = { PrivitecAudioPlayerManager.setExpanded(false) },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            containerColor = Color(0xFF0E0E0E),
            dragHandle = null
        ) {
            // Limits the player content to 85% of the available height.
            Box(modifier = Modifier.fillMaxWidth().fillMaxHeight(0.85f)) {
                // Most arguments are State objects, so the sheet reads their latest values itself.
                // effectiveProgress is a plain Float computed in this composition.
                PrivitecAudioPlayerSheet(
                    effectiveProgress, durationMs, isPlaying, rotationAngle, track,
                    isUserDraggingSlider, userSliderPos, currentPosMs, playbackSpeed
                )()
            }
        }
    }
}

/**
 * Minutes are not wrapped into hours: 125 000 ms gives "2:05", a negative time "0:00".
 */
fun formatAudioTime(ms: Int): String {
    // Integer division drops milliseconds first, so 59 999 ms gives 0:59. Negatives are clamped to
    // 0 after truncation.
    val seconds = (ms / 1000).coerceAtLeast(0)
    // Only seconds are zero-padded, for example 605 s gives "10:05" and 3 725 s gives "62:05".
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/**
 * Chip text for the playback speed: 1.0 shows "1x", 1.5 shows "1.5x".
 */
@Composable
fun PlaybackSpeedLabel(playbackSpeed: State<Float>) {
    val speed = playbackSpeed.value
    // The fixed 36×38 dp box keeps the chip width stable as the label length changes.
    Box(modifier = Modifier.padding(horizontal = 12.dp).size(width = 36.dp, height = 38.dp), contentAlignment = Alignment.Center) {
        // speed % 1f == 0f detects whole values, so 2.0 prints "2x". Any fraction uses
        // Float.toString, for example 1.25 prints "1.25x".
        Text(
            text = (if (speed % 1f == 0f) speed.toInt().toString() else speed.toString()) + "x",
            color = neonYellow,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
