/*
 * Shows a full-screen review step for a just-recorded clip before it is sent, with a title and
 * close button on top, a preview in the middle and delete and send buttons at the bottom. When
 * mediaType is "VOICE", the preview controls a MediaPlayer supplied by the caller through shared
 * state. The play flag and the millisecond position and duration states also come from the caller
 * and are read here on each recomposition. Any other mediaType plays the file at mediaPath in a
 * looping circular VideoView, which creates its own player. Delete removes the file and then calls
 * onRetake, and send passes mediaPath to onSend; this code never closes the dialog itself.
 */
package ru.privitec.messenger.ui.components

import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray

/**
 * Holds only constructor parameters and no state of its own, so the caller owns every piece of
 * playback state. Because the states are Compose MutableState objects, a write to any of them,
 * whether from here or from the caller, recomposes whatever reads it inside invoke. mediaType must
 * be exactly "VOICE" to get the audio layout; any other string, including "voice", falls through
 * to the video preview.
 */
class VoiceVideoMontageDialogContent(
    private val mediaType: String,
    private val onDismiss: () -> Unit,
    private val mediaPlayerState: MutableState<MediaPlayer?>,
    private val isPlayingState: MutableState<Boolean>,
    private val currentPositionMsState: MutableIntState,
    private val totalDurationMsState: MutableIntState,
    private val mediaPath: String,
    private val onRetake: () -> Unit,
    private val onSend: (String) -> Unit
) {

    /**
     * The operator lets an instance be called like a composable function, for example
     * VoiceVideoMontageDialogContent(...)(), inside whatever dialog or screen hosts it.
     */
    @Composable
    operator fun invoke() {
        // SpaceBetween plus the weight(1f) preview Box below means the preview takes all leftover
        // height, which keeps the title row at the top and the buttons at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title uses the same "VOICE" check as the preview branch, so the heading and
                // the content always agree.
                Text(
                    text = if (mediaType == "VOICE") "Экспресс-монтаж ГС 🎤" else "Экспресс-монтаж Кружка 🎥",
                    color = neonYellow,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Closing only calls onDismiss; stopping the player and keeping or removing the
                // file are left to that callback.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Закрыть", tint = Color.White)
                }
            }

            // Center Content
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                // The audio branch relies on the caller having already put a prepared player in
                // mediaPlayerState; this branch never creates or releases one.
                if (mediaType == "VOICE") {
                    // Voice: round play/pause button with a seek bar below
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                        modifier = Modifier
                    ) {
                        val cardColor = Color(0xFF191702)
                        // Reads the player when tapped rather than when composed, so it picks up a
                        // player set after the last recomposition; while the state is null a tap
                        // does nothing.
                        val playPause = {
                            val mp = mediaPlayerState.value
                            if (mp != null) {
                                // Branches on the player's real isPlaying rather than on
                                // isPlayingState, so a flag that has drifted from the player is
                                // corrected by the next tap.
                                if (mp.isPlaying) {
                                    mp.pause()
                                    // Writing the flag is what swaps the Pause and PlayArrow icon
                                    // below.
                                    isPlayingState.value = false
                                } else {
                                    mp.start()
                                    isPlayingState.value = true
                                }
                            }
                        }

                        // The whole 90dp circle is the tap target, not just the icon inside it.
                        Box(
                            modifier = Modifier
                                .size(90.dp)
                                .clip(CircleShape)
                                .background(cardColor)
                                .border(2.dp, neonYellow, CircleShape)
                                .clickable(onClick = playPause),
                            contentAlignment = Alignment.Center
                        ) {
                            // The icon follows isPlayingState only, so it changes when that state
                            // is written, here or by the caller.
                            Icon(
                                imageVector = if (isPlayingState.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                                contentDescription = "Воспроизведение",
                                tint = neonYellow,
                                modifier = Modifier.size(44.dp)
                            )
                        }

                        Spacer(Modifier.height(18.dp))

                        // Seek bar with time indicators
                        Column(
                            modifier = Modifier.fillMaxWidth(0.9f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Both values are in milliseconds, read straight from the millisecond
                            // states.
                            val positionMs = currentPositionMsState.intValue
                            // Both values are taken once per recomposition, so the slider and the
                            // time labels always show the same snapshot.
                            val durationMs = totalDurationMsState.intValue

                            // The upper bound is at least 1f so the range is never empty while the
                            // duration is still 0. The value is clamped into that same range; for
                            // example, position 5000 with duration 0 draws at 1f. onValueChange
                            // fires repeatedly during a drag, and each call updates the position
                            // state first and then calls seekTo. Because of that order, the thumb
                            // still follows the finger when no player is set.
                            Slider(
                                value = positionMs.toFloat().coerceIn(0f, maxOf(durationMs.toFloat(), 1f)),
                                onValueChange = { newPos ->
                                    currentPositionMsState.intValue = newPos.toInt()
                                    mediaPlayerState.value?.seekTo(newPos.toInt())
                                },
                                valueRange = 0f..maxOf(durationMs.toFloat(), 1f),
                                colors = SliderDefaults.colors(
                                    thumbColor = neonYellow,
                                    activeTrackColor = neonYellow,
                                    inactiveTrackColor = Color(0xFF333333)
                                ),
                                modifier = Modifier.fillMaxWidth()
                            )

                            // Integer division on milliseconds. For example, 125400 ms gives 125
                            // s, so minutes 2 and seconds 5, shown as "02:05". Minutes are not
                            // wrapped at 60, so clips of 100 minutes or more print three minute
                            // digits.
                            val curMins = (positionMs / 1000) / 60
                            val curSecs = (positionMs / 1000) % 60
                            val totalMins = (durationMs / 1000) / 60
                            val totalSecs = (durationMs / 1000) % 60

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 4.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                // The elapsed time is drawn in neonYellow and the total in
                                // textGray, so the two labels are easy to tell apart.
                                Text(
                                    text = "%02d:%02d".format(curMins, curSecs),
                                    color = neonYellow,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    text = "%02d:%02d".format(totalMins, totalSecs),
                                    color = textGray,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        }
                    }
                } else {
                    // The preview is a fixed 260dp circle. The dark background shows until the
                    // first frame is drawn.
                    Box(
                        modifier = Modifier
                            .size(260.dp)
                            .clip(CircleShape)
                            .border(3.dp, neonYellow, CircleShape)
                            .background(Color(0xFF111111)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The factory runs once, when the view first enters composition, and there
                        // is no update block. A different mediaPath passed on a later
                        // recomposition therefore does not reload the video.
                        AndroidView(
                            factory = { ctx ->
                                VideoView(ctx).apply {
                                    setVideoURI(Uri.fromFile(File(mediaPath)))
                                    // The prepared callback receives the VideoView's own
                                    // MediaPlayer, which is separate from mediaPlayerState.
                                    // Setting looping and calling start there makes the clip
                                    // autoplay and repeat with no controls.
                                    setOnPreparedListener { mp ->
                                        mp.isLooping = true
                                        mp.start()
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxSize()
                                .clip(CircleShape)
                        )
                    }
                }
            }

            // Button Footer
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(bottom = 28.dp),
                horizontalArrangement = Arrangement.SpaceAround,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Retake
                OutlinedButton(
                    onClick = {
                        // Delete the recorded file, then go back to recording
                        try { File(mediaPath).delete() } catch (e: Exception) {}
                        onRetake()
                    },
                    shape = RoundedCornerShape(13.dp),
                    border = BorderStroke(1.dp, Color(0xFF444444)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFF5252))
                ) {
                    // onRetake runs whether or not the file was deleted, because the result of
                    // delete is ignored and any exception is swallowed.
                    Icon(Icons.Default.Delete, contentDescription = "Удалить")
                    Spacer(Modifier.width(6.dp))
                    Text("Удалить", fontWeight = FontWeight.SemiBold)
                }

                // Gradient send button
                val gradientBrush = Brush.verticalGradient(
                    listOf(
                        Color(0xFFFFF9A6),
                        Color(0xFFFFE600),
                        Color(0xFFE5BC00)
                    )
                )
                
                // Modifier order matters here. The shadow comes first so it is drawn outside the
                // clip. The clip comes before the background so the gradient keeps its rounded
                // corners. clickable sits before padding so the whole pill, padding included, is
                // the tap target.
                Box(
                    modifier = Modifier
                        .shadow(elevation = 8.dp, shape = RoundedCornerShape(13.dp), ambientColor = neonYellow, spotColor = neonYellow)
                        .clip(RoundedCornerShape(13.dp))
                        .background(gradientBrush)
                        .border(
                            width = 1.2.dp,
                            color = Color(0xFFFFFDC4),
                            shape = RoundedCornerShape(13.dp)
                        )
                        .clickable { onSend(mediaPath) }
                        .padding(horizontal = 24.dp, vertical = 11.dp)
                ) {
                    // The icon and the label sit in one Row so they stay vertically centred
                    // against each other inside the padded pill.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = "Отправить",
                            tint = Color.Black,
                            modifier = Modifier.size(19.dp)
                        )
                        Spacer(Modifier.width(8.dp))
                        // Black text on the yellow gradient; the 14.5sp size is a fractional value
                        // that Compose accepts directly.
                        Text(
                            "Отправить в чат",
                            color = Color.Black,
                            fontSize = 14.5.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
