package ru.privitec.messenger.ui.components

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Экспресс-монтаж записанного голосового ("VOICE") или кружка: владеет MediaPlayer'ом голосового,
 * который VoiceVideoMontageDialogContent только переключает. Кружок играет в своём VideoView.
 */
@Composable
fun VoiceVideoMontageDialog(
    mediaType: String,
    mediaPath: String,
    onDismiss: () -> Unit,
    onRetake: () -> Unit,
    onSend: (String) -> Unit
) {
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    val isPlayingState = remember { mutableStateOf(false) }
    val currentPositionMsState = remember { mutableIntStateOf(0) }
    val totalDurationMsState = remember { mutableIntStateOf(0) }

    DisposableEffect(mediaType, mediaPath) {
        if (mediaType == "VOICE") {
            runCatching {
                mediaPlayerState.value = MediaPlayer().apply {
                    setDataSource(mediaPath)
                    setOnCompletionListener {
                        isPlayingState.value = false
                        currentPositionMsState.intValue = 0
                    }
                    prepare()
                    totalDurationMsState.intValue = duration.coerceAtLeast(0)
                }
            }
        }
        onDispose {
            runCatching { mediaPlayerState.value?.release() }
            mediaPlayerState.value = null
            isPlayingState.value = false
        }
    }

    // The position is polled only while playing; the content's slider writes it while seeking.
    LaunchedEffect(isPlayingState.value) {
        while (isPlayingState.value) {
            mediaPlayerState.value?.let { mp -> runCatching { currentPositionMsState.intValue = mp.currentPosition } }
            delay(100)
        }
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)
    ) {
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A))) {
            remember(mediaType, mediaPath, onDismiss, onRetake, onSend) {
                VoiceVideoMontageDialogContent(
                    mediaType, onDismiss, mediaPlayerState, isPlayingState,
                    currentPositionMsState, totalDurationMsState, mediaPath, onRetake, onSend
                )
            }()
        }
    }
}
