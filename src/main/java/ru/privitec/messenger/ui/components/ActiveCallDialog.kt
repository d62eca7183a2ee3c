package ru.privitec.messenger.ui.components

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioTrack
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.VolumeDown
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.data.network.PrivitecSocketService
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.onlineGreen
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Экран звонка с собеседником [chat]: только сигналы через сокет, звук между устройствами не идёт.
 * Исходящий вызов отправляет offer и ждёт ответа (call_status); входящий ([isIncoming]) принимается
 * кнопкой, которая вызывает [onAccept]. Закрывается сам через 1.2 с после конца звонка.
 */
@Composable
fun ActiveCallDialog(
    chat: ChatEntity?,
    socketService: PrivitecSocketService?,
    onDismiss: () -> Unit,
    isIncoming: Boolean = false,
    onAccept: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    var isConnected by remember { mutableStateOf(false) }
    var isEnded by remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val isSpeakerOn = remember { mutableStateOf(false) }
    val audioAmplitude = remember { mutableFloatStateOf(0.08f) }
    val ringTrack = remember { Ref.ObjectRef<AudioTrack?>() }
    val isPlayingRings = remember { Ref.BooleanRef() }

    // Ответ собеседника приходит событием call_status; исходящий вызов начинается с offer
    DisposableEffect(chat, socketService) {
        socketService?.setOnCallStatusListener { json ->
            when (json.optString("status")) {
                "accepted" -> isConnected = true
                "rejected", "ended" -> isEnded = true
            }
        }
        if (!isIncoming && chat != null) socketService?.emitCallSignal(chat.id)
        NothingToDispose()
    }

    // Режим связи на время звонка
    DisposableEffect(Unit) {
        val originalMode = audioManager.mode
        @Suppress("DEPRECATION")
        val originalSpeaker = audioManager.isSpeakerphoneOn
        val originalMute = audioManager.isMicrophoneMute
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        CallAudioRestore(audioManager, originalMode, originalSpeaker, originalMute, chat, socketService)
    }

    // Гудки, пока вызов не соединён
    DisposableEffect(isConnected, isEnded) {
        if (!isConnected && !isEnded) {
            isPlayingRings.element = true
            scope.launch(Dispatchers.IO) { ringToneLoop(ringTrack, isPlayingRings) }
        }
        RingToneStop(isPlayingRings, ringTrack)
    }

    LaunchedEffect(isConnected) {
        if (isConnected) withContext(Dispatchers.IO) { chimeTone() }
    }

    // Амплитуда для анимации речи: с микрофона, без разрешения на запись — случайная
    LaunchedEffect(isConnected, isMuted.value) {
        if (!isConnected) return@LaunchedEffect
        if (isMuted.value) {
            applyAmplitude(0.08f, audioAmplitude)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            withContext(Dispatchers.IO) { captureAudioAmplitude(audioAmplitude) }
        } else {
            while (isActive) {
                randomAmplitude(audioAmplitude)
                delay(150)
            }
        }
    }

    LaunchedEffect(isEnded) {
        if (isEnded) dismissAfterDelay(onDismiss)
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            modifier = Modifier.fillMaxSize().background(oledBlack).padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(48.dp))
                val amplitude = audioAmplitude.floatValue
                AvatarWithGlow(
                    displayName = chat?.name ?: "",
                    size = 120f,
                    modifier = Modifier.scale(1f + (amplitude - 0.08f) * 0.15f),
                    isSpeaking = isConnected && amplitude > 0.3f,
                    imageUrl = chat?.avatarUrl
                )
                Spacer(Modifier.height(16.dp))
                Text(chat?.name ?: "Собеседник", color = textWhite, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        isEnded -> "Звонок завершён"
                        isConnected -> "Идёт звонок"
                        isIncoming -> "Входящий звонок"
                        else -> "Вызов…"
                    },
                    color = textGray, fontSize = 15.sp
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(
                    onClick = {
                        isMuted.value = !isMuted.value
                        audioManager.isMicrophoneMute = isMuted.value
                    },
                    modifier = Modifier.size(60.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.12f))
                ) { ActiveCallDialogMicIcon(isMuted) }
                IconButton(
                    onClick = {
                        isSpeakerOn.value = !isSpeakerOn.value
                        @Suppress("DEPRECATION")
                        audioManager.isSpeakerphoneOn = isSpeakerOn.value
                    },
                    modifier = Modifier.size(60.dp).clip(CircleShape)
                        .background(if (isSpeakerOn.value) Color.White else Color.White.copy(alpha = 0.12f))
                ) { ActiveCallDialogSpeakerIcon(isSpeakerOn) }
                if (isIncoming && !isConnected && !isEnded) {
                    IconButton(
                        onClick = { isConnected = true; onAccept() },
                        modifier = Modifier.size(72.dp).clip(CircleShape).background(onlineGreen)
                    ) { Icon(Icons.Default.Call, "Принять звонок", modifier = Modifier.size(36.dp), tint = Color.White) }
                }
                IconButton(
                    onClick = onDismiss,
                    modifier = Modifier.size(72.dp).clip(CircleShape).background(Color(0xFFE53935))
                ) {
                    // The description string is the label accessibility services read for this icon.
                    Icon(
                        Icons.Default.CallEnd,
                        "Завершить звонок",
                        modifier = Modifier.size(36.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}

/** Иконка микрофона (mute / on). */
@Composable
private fun ActiveCallDialogMicIcon(isMuted: MutableState<Boolean>) {
    // Reading isMuted.value here recomposes the icon on every toggle, switching between MicOff and
    // Mic.
    val icon = if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic
    Icon(icon, "Микрофон", modifier = Modifier.size(26.dp),
        tint = textWhite)
}

/** Иконка динамика (speaker on/off). */
@Composable
private fun ActiveCallDialogSpeakerIcon(isSpeakerOn: MutableState<Boolean>) {
    val icon = if (isSpeakerOn.value) Icons.Default.VolumeUp else Icons.Default.VolumeDown
    // The tint is black when the speaker is on and white otherwise. Reading isSpeakerOn.value
    // makes the icon recompose on each toggle.
    Icon(icon, "Динамик", modifier = Modifier.size(26.dp),
        tint = if (isSpeakerOn.value) Color.Black else textWhite)
}
