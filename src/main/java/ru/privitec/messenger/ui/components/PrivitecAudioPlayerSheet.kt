/*
 * Draws the expanded audio player sheet in Compose and passes every button press and finished seek
 * to PrivitecAudioPlayerManager. It never changes playback itself. The constructor receives State
 * holders owned elsewhere. invoke() reads them on each recomposition to drive the disc border and
 * rotation, the track labels, the slider and the time labels. Only the slider writes state here,
 * through isUserDraggingSlider and userSliderPos, to preview a drag before seeking.
 * effectiveProgress is a plain Float, not a State, so the slider position changes only when the
 * caller builds a new sheet with a new value.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.media.AudioTrackInfo
import ru.privitec.messenger.data.media.PrivitecAudioPlayerManager
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite

/**
 * Most constructor values are read-only State references. isUserDraggingSlider and userSliderPos
 * are the only state this class writes. userSliderPos holds a slider fraction in 0..1, which is
 * Slider's default range.
 */
internal class PrivitecAudioPlayerSheet(
    private val effectiveProgress: Float,
    private val durationMs: State<Int>,
    private val isPlaying: State<Boolean>,
    private val rotationAngle: State<Float>,
    private val track: State<AudioTrackInfo?>,
    private val isUserDraggingSlider: MutableState<Boolean>,
    private val userSliderPos: MutableFloatState,
    private val currentPosMs: State<Int>,
    private val playbackSpeed: State<Float>
) {
    /**
     * Declared as an operator, so an instance is called like a composable function, e.g. sheet().
     * Every .value read inside registers with Compose, so a change to any of those states
     * recomposes this content.
     */
    @Composable
    operator fun invoke() {
        // Children are stacked from the top and centred horizontally. The column fills its parent
        // apart from 24dp side padding and 16dp top and bottom padding.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
        // ─── Drag handle ─────────────────────────────────────────────
        Box(
            modifier = Modifier
                .width(44.dp).height(5.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(Color(0xFF333333))
        )
        Spacer(Modifier.height(14.dp))

        // ─── Верх: закрыть ▼ | заголовок | стоп ⏹ ───────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Collapsing only asks the manager to change its expanded flag. This sheet does not
            // hide itself, so it goes away only if the caller reacts to that flag.
            IconButton(
                onClick = { PrivitecAudioPlayerManager.setExpanded(false) },
                modifier = Modifier.size(38.dp).clip(CircleShape)
                    .background(Color(0xFF1C1C1C))
            ) {
                // The Russian content descriptions are the text that accessibility services read
                // for these icon-only buttons.
                Icon(Icons.Default.KeyboardArrowDown, "Свернуть",
                    tint = Color.White, modifier = Modifier.size(22.dp))
            }
            Text(
                text = "PRIVITEC AUDIO",
                color = NeonYellow,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp
            )
            // Stop is handed to the manager as-is. What the sheet shows afterwards depends
            // entirely on the states the manager then exposes.
            IconButton(
                onClick = { PrivitecAudioPlayerManager.stop() },
                modifier = Modifier.size(38.dp).clip(CircleShape)
                    .background(Color(0xFF1C1C1C))
            ) {
                Icon(Icons.Default.Stop, "Остановить",
                    tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }

        Spacer(Modifier.height(28.dp))

        // ─── Visual: вращающийся жёлтый диск с эквалайзером ─────────
        Box(
            modifier = Modifier
                .size(210.dp).clip(CircleShape)
                .background(
                    Brush.radialGradient(listOf(Color(0xFF282828), Color(0xFF0A0A0A)))
                )
                .border(3.dp, NeonYellow.copy(alpha = if (isPlaying.value) 0.85f else 0.3f), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // Внутренние кольца диска
            Box(modifier = Modifier.size(160.dp).border(1.dp, Color(0xFF383838), CircleShape))
            // The two plain rings at 160dp and 110dp sit centred inside the 210dp disc, because
            // the parent Box uses Alignment.Center.
            Box(modifier = Modifier.size(110.dp).border(1.dp, Color(0xFF444444), CircleShape))
            // Центр диска: жёлтый с эквалайзером, вращается во время воспроизведения
            Box(
                modifier = Modifier
                    .size(74.dp)
                    .rotate(if (isPlaying.value) rotationAngle.value else 0f)
                    .clip(CircleShape).background(NeonYellow),
                contentAlignment = Alignment.Center
            ) {
                // The null content description marks the equaliser icon as decorative, so
                // accessibility services skip it.
                Icon(Icons.Default.GraphicEq, null,
                    modifier = Modifier.size(36.dp), tint = Color.Black)
            }
        }

        Spacer(Modifier.height(32.dp))

        // ─── Title / Subtitle ────────────────────────────────────────
        Text(
            text = track.value?.title ?: "Аудиозапись",
            color = TextWhite,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Spacer(Modifier.height(4.dp))
        // Both labels fall back to fixed text when track is null. They also fall back when its
        // title or subtitle is null.
        Text(
            text = track.value?.subtitle ?: "Голосовое сообщение",
            color = TextGray,
            fontSize = 13.5.sp,
            maxLines = 1
        )

        // The slider after this gap shows effectiveProgress. A drag only sets the preview flag and
        // position. The seek happens once, on release, at userSliderPos times durationMs. For
        // example, 0.5 of 180000 ms seeks to 90000 ms. A duration of 0 always yields a target of
        // 0.
        Spacer(Modifier.height(28.dp))

        // ─── Seek bar ───
        Slider(
            value = effectiveProgress,
            onValueChange = {
                // Drag только для визуального превью
                isUserDraggingSlider.value = true
                userSliderPos.floatValue = it
            },
            onValueChangeFinished = {
                // Перемотка срабатывает только при отпускании
                isUserDraggingSlider.value = false
                val targetMs = (userSliderPos.floatValue * durationMs.value).toInt()
                PrivitecAudioPlayerManager.seekTo(targetMs)
            },
            modifier = Modifier.fillMaxWidth(),
            colors = SliderDefaults.colors(
                thumbColor = NeonYellow,
                activeTrackColor = NeonYellow,
                inactiveTrackColor = Color(0xFF2B2B2B)
            )
        )
        // The two time labels sit at opposite ends of the row, under the ends of the slider.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // While a drag is in progress, the left label shows the previewed time, not the
            // playing position. For example, 0.25 × 200000 ms gives 50000 ms. Once the flag is
            // cleared on release, it returns to currentPosMs.
            Text(
                text = formatAudioTime(if (isUserDraggingSlider.value) (userSliderPos.floatValue * durationMs.value).toInt() else currentPosMs.value),
                color = TextGray,
                fontSize = 12.sp
            )
            // The right label is always the full duration, formatted by the same helper as the
            // position label.
            Text(
                text = formatAudioTime(durationMs.value),
                color = TextGray,
                fontSize = 12.sp
            )
        }

        // SpaceEvenly splits the free width equally around all four controls, whatever their
        // different sizes (48dp, 72dp, 48dp and the speed chip).
        Spacer(Modifier.height(28.dp))

        // ─── Control row: ⏪ -10s | ▶/⏸ | +10s ⏩ | [скорость] ────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // -10 сек
            IconButton(
                onClick = { PrivitecAudioPlayerManager.seekBy(-10_000) },
                modifier = Modifier.size(48.dp).clip(CircleShape)
                    .background(Color(0xFF1B1B1B))
            ) {
                // The step is a fixed 10 000 ms. Clamping at the start of the track is left to the
                // manager's seekBy.
                Icon(Icons.Default.FastRewind, "-10 сек",
                    tint = Color.White, modifier = Modifier.size(22.dp))
            }

            // Главный ▶/⏸ (большая жёлтая кнопка)
            Box(
                modifier = Modifier
                    .size(72.dp).clip(CircleShape).background(NeonYellow)
                    .clickable { PrivitecAudioPlayerManager.togglePlayPause() },
                contentAlignment = Alignment.Center
            ) {
                // The icon and its spoken label both follow isPlaying. The click sits on the Box
                // after clip, so the whole 72dp circle is the tap target and the touch ripple
                // stays inside the circle.
                Icon(
                    if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                    contentDescription = if (isPlaying.value) "Пауза" else "Воспроизвести",
                    modifier = Modifier.size(38.dp), tint = Color.Black
                )
            }

            // +10 сек
            IconButton(
                onClick = { PrivitecAudioPlayerManager.seekBy(10_000) },
                modifier = Modifier.size(48.dp).clip(CircleShape)
                    .background(Color(0xFF1B1B1B))
            ) {
                // Mirrors the rewind button with +10 000 ms. Any stop at the end of the track is
                // handled inside seekBy.
                Icon(Icons.Default.FastForward, "+10 сек",
                    tint = Color.White, modifier = Modifier.size(22.dp))
            }

            // Скорость
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0xFF1B1B1B),
                border = BorderStroke(1.dp, NeonYellow.copy(alpha = 0.7f)),
                modifier = Modifier.height(38.dp)
                    .clickable { PrivitecAudioPlayerManager.cycleSpeed() }
            ) {
                // The label receives the State object itself rather than its value, so the read of
                // the current speed happens inside that composable. Tapping anywhere on the
                // surrounding Surface cycles the speed through the manager.
                PlaybackSpeedLabel(playbackSpeed)
            }
            }
        }
    }
}
