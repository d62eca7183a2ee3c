/*
 * Builds the attachment side of the message input row and the media part of each message bubble.
 * AttachButtons and RecordButtons only gather what the user wants. The attach menu passes the
 * choice to a callback. Recording writes a voice file, or asks a camera app for a round video, in
 * the cache directory and reports the type and path through onRecorded. sendGalleryItems turns the
 * picked gallery items into one view model send call each. For display, openMessageMedia routes a
 * tap by media type and MessageMedia draws the preview and upload progress; both use the local
 * file before the remote URL.
 */
package ru.privitec.messenger.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.EmojiEmotions
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import coil.compose.AsyncImage
import java.io.File
import ru.privitec.messenger.data.local.MessageEntity
import ru.privitec.messenger.data.media.PrivitecAudioPlayerManager
import ru.privitec.messenger.ui.components.GalleryMediaItem
import ru.privitec.messenger.ui.components.PrivitecLottieEmoji
import ru.privitec.messenger.ui.theme.AppearancePreferences
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/** Скрепка (галерея или файл) и кнопка панели эмодзи и стикеров слева от поля ввода. */
@Composable
internal fun AttachButtons(onGallery: () -> Unit, onFiles: () -> Unit, onEmoji: () -> Unit) {
    // The menu's open flag is local to this composable. Each menu item closes the menu before it
    // calls its callback, so the menu is already gone when the chosen picker appears.
    val showAttachMenu = remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { showAttachMenu.value = true }) {
            Icon(Icons.Default.AttachFile, contentDescription = "Прикрепить", tint = textGray)
        }
        DropdownMenu(expanded = showAttachMenu.value, onDismissRequest = { showAttachMenu.value = false }) {
            DropdownMenuItem(text = { Text("Фото или видео") }, onClick = { showAttachMenu.value = false; onGallery() })
            DropdownMenuItem(text = { Text("Файл") }, onClick = { showAttachMenu.value = false; onFiles() })
        }
    }
    IconButton(onClick = onEmoji) {
        Icon(Icons.Default.EmojiEmotions, contentDescription = "Эмодзи и стикеры", tint = textGray)
    }
}

/**
 * Запись голосового (микрофон, повторное нажатие — стоп) и кружка (камера устройства). Готовая
 * запись уходит в [onRecorded] с типом "VOICE" или "ROUND_VIDEO" и путём к файлу.
 */
@Composable
internal fun RecordButtons(onRecorded: (String, String) -> Unit) {
    val context = LocalContext.current
    // Non-null only while a voice recording runs. It pairs the recorder with its output file, so
    // the stop branch can release one and report the other; the icon below switches between mic
    // and stop on this value.
    val recorder = remember { mutableStateOf<Pair<MediaRecorder, File>?>(null) }
    // Remembers the file handed to the camera app, because the CaptureVideo result only reports
    // success, not where the video went.
    val circleFile = remember { mutableStateOf<File?>(null) }
    fun startVoice() {
        // Each recording gets a fresh millisecond-timestamped name in the cache directory, so a
        // new recording does not overwrite one still waiting in the send dialog.
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        // A failure while configuring, preparing or starting leaves the recorder state null. The
        // button then stays a mic and nothing is reported.
        runCatching {
            @Suppress("DEPRECATION")
            val r = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // «Высокое качество голосовых сообщений»: AAC 128 kbps на 44,1 кГц (на частоте по умолчанию битрейт так высоко не поднять)
                if (AppearancePreferences.bool("high_quality_audio", false)) { setAudioSamplingRate(44_100); setAudioEncodingBitRate(128_000) }
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
            // The state is set only after start succeeded, so the stop branch never sees a
            // recorder that was not started.
            recorder.value = r to file
        }
    }
    // Runs after the system permission dialog. Recording starts only when permission was granted;
    // a denial does nothing.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoice()
    }
    // A round video is reported only when the camera app returns success. On cancel the prepared
    // file is not reported.
    val captureCircle = rememberLauncherForActivityResult(ActivityResultContracts.CaptureVideo()) { ok ->
        circleFile.value?.takeIf { ok }?.let { onRecorded("ROUND_VIDEO", it.absolutePath) }
    }
    IconButton(onClick = {
        val active = recorder.value
        if (active != null) {
            // The state is cleared first, so the icon returns to the mic even if stopping fails.
            recorder.value = null
            // MediaRecorder.stop throws when no valid data was recorded, for example on a press
            // right after start. That failure is swallowed, and the file path is still reported
            // below.
            runCatching { active.first.stop() }
            // Release runs whatever stop did, freeing the recorder before the file is handed on.
            active.first.release()
            onRecorded("VOICE", active.second.absolutePath)
        } else if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            // Permission is already granted, so recording starts at once without a dialog.
            startVoice()
        } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
    }) {
        if (recorder.value != null) Icon(Icons.Default.Stop, contentDescription = "Остановить запись", tint = Color(0xFFFF5252))
        else Icon(Icons.Default.Mic, contentDescription = "Голосовое сообщение", tint = textGray)
    }
    // getUriForFile needs a FileProvider declared with the authority "<package name>.provider"
    // that covers the cache directory. runCatching swallows both its failure and a launch failure
    // when no camera app handles the intent.
    IconButton(onClick = {
        val file = File(context.cacheDir, "circle_${System.currentTimeMillis()}.mp4")
        circleFile.value = file
        runCatching { captureCircle.launch(FileProvider.getUriForFile(context, "${context.packageName}.provider", file)) }
    }) {
        Icon(Icons.Default.Videocam, contentDescription = "Видеосообщение", tint = textGray)
    }
}

/** Выбранное в галерее: со сжатием — фото и видео, иначе файлами; подпись у первого. */
internal fun sendGalleryItems(viewModel: MessengerViewModel, items: List<GalleryMediaItem>, caption: String, compressed: Boolean) {
    // Each item is sent as its own message. With three items, caption "Hi" and compressed set, the
    // first goes as IMAGE or VIDEO with "Hi" and the other two with an empty caption. Without
    // compression all three go as FILE. A blank item name is passed as null.
    items.forEachIndexed { i, item ->
        val type = if (!compressed) "FILE" else if (item.isVideo) "VIDEO" else "IMAGE"
        viewModel.sendMediaMessage(item.uri, type, if (i == 0) caption else "", item.name.ifBlank { null })
    }
}

/**
 * Нажатие на вложение: аудио играет в общем плеере, файл открывается системой, остальное
 * [onView] показывает в просмотрщике.
 */
internal fun openMessageMedia(context: Context, msg: MessageEntity, onView: (MessageEntity) -> Unit) {
    // A local copy is used before the remote URL. With neither, the tap does nothing.
    val url = msg.localFileUri ?: msg.mediaUrl ?: return
    // Other media types, such as TEXT, match no branch and the tap is ignored.
    when (msg.mediaType) {
        "VOICE", "AUDIO" -> PrivitecAudioPlayerManager.play(context, url, msg.fileName, msg.senderName)
        "FILE" -> runCatching {
            // FLAG_ACTIVITY_NEW_TASK allows starting from a context that is not an Activity. The
            // read grant lets the receiving app open a content URI. runCatching covers the case
            // where no installed app can view the file.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        "IMAGE", "VIDEO", "ROUND_VIDEO", "STICKER" -> onView(msg)
    }
}

/** Вложение в пузыре (открывает его нажатие на пузырь): превью фото, значок видео или кружка, стикер, аудио; под ним ход загрузки с отменой. */
@Composable
internal fun MessageMedia(msg: MessageEntity, onCancelUpload: () -> Unit) {
    // May be null when the message has neither a local file nor a remote URL.
    val url = msg.localFileUri ?: msg.mediaUrl
    // Types outside these branches draw no media, but the status part below is still drawn.
    when (msg.mediaType) {
        "IMAGE" -> AsyncImage(
            model = url, contentDescription = "Фото", contentScale = ContentScale.Crop,
            modifier = Modifier.size(220.dp, 160.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFF101010))
        )
        "VIDEO", "ROUND_VIDEO" -> Box(
            Modifier.size(if (msg.mediaType == "VIDEO") 220.dp else 160.dp, 160.dp)
                .clip(if (msg.mediaType == "VIDEO") RoundedCornerShape(12.dp) else CircleShape)
                .background(Color(0xFF101010)),
            contentAlignment = Alignment.Center
        ) { Icon(Icons.Default.PlayArrow, contentDescription = "Видео", tint = neonYellow, modifier = Modifier.size(40.dp)) }
        "STICKER" -> if (url != null && (url.startsWith("emoji:") || url.startsWith("lottie:"))) {
            // Values with an "emoji:" or "lottie:" prefix go to the emoji renderer unchanged; any
            // other sticker value is loaded as an image.
            PrivitecLottieEmoji(emojiOrLottie = url, size = 96.dp)
        } else AsyncImage(model = url, contentDescription = "Стикер", modifier = Modifier.size(120.dp))
        "VOICE", "AUDIO" -> Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.PlayArrow, contentDescription = "Воспроизвести", tint = neonYellow)
            // The file name wins when present; otherwise the label depends on whether the message
            // is VOICE or AUDIO.
            Text(msg.fileName ?: if (msg.mediaType == "VOICE") "Голосовое сообщение" else "Аудиозапись", color = textGray, fontSize = 13.sp)
        }
    }
    // Evaluated for every message, independently of the media branch above. Statuses other than
    // these add nothing.
    when (msg.status) {
        "UPLOADING" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // With a known size the bar is determinate: 512 of 2048 bytes gives 0.25. With a size
            // of zero or less it stays indeterminate, which also avoids dividing by zero.
            val total = msg.transferTotalBytes
            if (total > 0) LinearProgressIndicator(progress = { msg.transferBytes.toFloat() / total }, color = neonYellow, modifier = Modifier.width(160.dp))
            else LinearProgressIndicator(color = neonYellow, modifier = Modifier.width(160.dp))
            // Only raises onCancelUpload; the caller decides what cancelling does.
            IconButton(onClick = onCancelUpload, modifier = Modifier.size(28.dp)) {
                Icon(Icons.Default.Close, contentDescription = "Отменить загрузку", tint = textGray, modifier = Modifier.size(18.dp))
            }
        }
        "FAILED", "CANCELLED" -> Text("Не отправлено", color = Color(0xFFFF5252), fontSize = 11.sp, modifier = Modifier.padding(top = 2.dp))
    }
}
