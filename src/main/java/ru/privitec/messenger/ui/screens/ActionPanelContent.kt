/*
 * A panel of actions for a captured photo or video: share it, attach and trim music, write a
 * caption, trim a video, pick an audience, send it, publish it as a story, save it, or retake it.
 * The panel owns no state of its own. It reads and writes the screen-level holders passed to its
 * constructor, and flags such as showMusicExplorer, showMusicTrim, showStoryAudience and
 * showSendTo tell the caller which other UI to show. Publishing goes through
 * viewModel.publishStory with a completion callback. Trimming and saving run as coroutines on
 * MainScope via trimCaptured and saveCaptured. While storyUpload reports an active upload, the
 * back, audience, send, publish and retake controls are disabled.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddToPhotos
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.InsertEmoticon
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RangeSlider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import kotlin.math.max
import kotlin.math.min
import kotlin.ranges.ClosedFloatingPointRange
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.ui.components.StoryUploadProgress
import ru.privitec.messenger.ui.theme.GlassDeep
import ru.privitec.messenger.ui.theme.NeonGradient
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel
import java.io.File

/**
 * Holds references to state owned by the caller rather than copies. A write here, such as clearing
 * capturedFile, is seen by every other reader of the same holder. invoke must be called from
 * composition because it is composable.
 */
internal class ActionPanelContent(
    private val actionPanelExpanded: MutableState<Boolean>,
    private val  viewModel: MessengerViewModel,
    private val actionPanelOpen: MutableState<Boolean>,
    private val context: Context,
    private val  file: File,
    private val storyUpload: State<MessengerViewModel.StoryUpload>,
    private val capturedFile: MutableState<File?>,
    private val showMusicExplorer: MutableState<Boolean>,
    private val capturedType: MutableState<String>,
    private val showStoryEditor: MutableState<Boolean>,
    private val selectedMusic: MutableState<Uri?>,
    private val audioDurationMs: MutableLongState,
    private val storyCaption: MutableState<String>,
    private val pendingMusic: MutableState<Uri?>,
    private val showMusicTrim: MutableState<Boolean>,
    private val audioStartMs: MutableLongState,
    private val videoDurationMs: MutableLongState,
    private val trimRange: MutableState<ClosedFloatingPointRange<Float>>,
    private val isTrimming: MutableState<Boolean>,
    private val showStoryAudience: MutableState<Boolean>,
    private val storyAudience: MutableState<String>,
    private val storyAudienceIds: MutableState<List<String>>,
    private val isSending: MutableState<Boolean>,
    private val showSendTo: MutableState<Boolean>,
    private val isPublishing: MutableState<Boolean>,
    private val isSaving: MutableState<Boolean>
) {
    /**
     * Reads each holder's .value during composition, so changing any of them from outside makes
     * the panel recompose with the new values.
     */
    @Composable
    operator fun invoke() {
        // The status-bar and navigation-bar insets are added only in expanded mode, when the panel
        // can reach the screen edges. The whole column scrolls because the optional editor and
        // trim sections can make it taller than the space available.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (actionPanelExpanded.value) Modifier.statusBarsPadding().navigationBarsPadding() else Modifier)
                .verticalScroll(rememberScrollState())
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(7.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Действия с медиа",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextWhite,
                    modifier = Modifier.weight(1f).padding(start = 6.dp)
                )
                // Closing clears the expanded flag as well, so the panel opens collapsed again the
                // next time actionPanelOpen becomes true.
                IconButton({ actionPanelOpen.value = false; actionPanelExpanded.value = false }, Modifier.size(40.dp)) {
                    Icon(Icons.Default.Close, "Свернуть панель", tint = TextWhite)
                }
                // The icon shows ExpandMore while the panel is expanded and ExpandLess while it is
                // collapsed.
                IconButton({ actionPanelExpanded.value = !actionPanelExpanded.value }, Modifier.size(40.dp)) {
                    Icon(
                        if (actionPanelExpanded.value) Icons.Default.ExpandMore else Icons.Default.ExpandLess,
                        "Развернуть", tint = TextWhite
                    )
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Back drops the captured file and closes the panel. Caption, music and audience
                // holders keep their values. It is disabled during an active story upload.
                GlassActionButton(Icons.Default.Close, "Назад", Modifier.weight(1f), enabled = !storyUpload.value.active) {
                    capturedFile.value = null
                    actionPanelOpen.value = false
                }
                GlassActionButton(Icons.Default.MusicNote, "Музыка", Modifier.weight(1f)) {
                    showMusicExplorer.value = true
                }
                // The lambda is remembered only on context and file, but it reads
                // capturedType.value when clicked, so the MIME type always matches the current
                // capture type.
                GlassActionButton(Icons.Default.Share, "Поделиться", Modifier.weight(1f),
                    onClick = remember(context, file) {
                        {
                            val intent =
                                Intent(Intent.ACTION_SEND).apply {
                                    // Only the exact string "VIDEO" selects video/mp4; any other
                                    // capture type is shared as image/jpeg.
                                    type =
                                        if (capturedType.value == "VIDEO") "video/mp4" else "image/jpeg"
                                    // The authority string must equal the one declared for the
                                    // FileProvider in the app manifest, and the file must lie
                                    // inside one of that provider's configured paths.
                                    putExtra(
                                        Intent.EXTRA_STREAM,
                                        FileProvider.getUriForFile(
                                            context,
                                            "${context.packageName}.provider",
                                            file
                                        )
                                    )
                                    // Without this flag the receiving app could not open the
                                    // content URI, because FileProvider URIs are not readable by
                                    // other apps by default.
                                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                }
                            // runCatching swallows a failed start, such as no activity matching
                            // the chooser, so the user gets no error message.
                            runCatching { context.startActivity(Intent.createChooser(intent, "Поделиться")) }
                        }
                    }
                )
            }
            // The + binds inside the else branch, so the duration suffix appears only while the
            // editor is hidden. For example, with music selected and audioDurationMs at 15_000 the
            // label is "Описание и музыка · 15 сек". Integer division truncates, so 9_500 shows 9.
            val editButtonLabel =
                if (showStoryEditor.value) "Скрыть описание и музыку" else "Описание и музыка" + if (selectedMusic.value != null) " · ${audioDurationMs.longValue / 1000} сек" else ""
            GlassActionButton(
                if (showStoryEditor.value) Icons.Default.ExpandLess else Icons.Default.Edit,
                editButtonLabel,
                modifier = Modifier.fillMaxWidth(),
                accent = true
            ) { showStoryEditor.value = !showStoryEditor.value }
            AnimatedVisibility(
                visible = showStoryEditor.value,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    OutlinedTextField(
                        value = storyCaption.value,
                        onValueChange = {
                            storyCaption.value = it
                        },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Описание") },
                        singleLine = true
                    )
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Both background branches must be a Brush to form one expression, so the
                        // unselected state uses a two-stop gradient of the same GlassDeep colour.
                        // Tapping anywhere on the chip opens the music explorer.
                        Row(
                            Modifier

                                .fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .background(if (selectedMusic.value != null) NeonGradient else Brush.horizontalGradient(listOf(GlassDeep, GlassDeep))).clickable { showMusicExplorer.value = true }.padding(7.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Default.MusicNote, null, tint = if (selectedMusic.value != null) Color.Black else TextWhite)
                            // The chip shows the resolved file name for the chosen URI. It falls
                            // back to "Аудио-файл" when audioNameForUri returns null, and to
                            // "Выбрать музыку" when no music is selected.
                            Text(
                                selectedMusic.value?.let { audioNameForUri(context, it) ?: "Аудио-файл" } ?: "Выбрать музыку",
                                modifier = Modifier.weight(1f).padding(start = 5.dp),
                                fontSize = 13.sp,
                                color = if (selectedMusic.value != null) Color.Black else TextWhite,
                                fontWeight = FontWeight.SemiBold,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                        }
                        // Reset clears both selected and pending music and hides the trimmer. It
                        // restores the fragment to start at 0 with a length of 10_000 ms, which is
                        // the default length here, not zero.
                        GlassActionButton(
                            icon = Icons.Default.Replay,
                            label = "Сбросить",
                            modifier = Modifier,
                            enabled = selectedMusic.value != null,
                            onClick = {
                                selectedMusic.value = null
                                pendingMusic.value = null
                                showMusicTrim.value = false
                                audioStartMs.longValue = 0L
                                audioDurationMs.longValue = 10_000L
                            }
                        )
                    }
                    // The fragment picker appears only while pendingMusic is set. A non-positive
                    // audioDurationMs means the length is unknown, and the text says that only the
                    // start position will be used.
                    if (pendingMusic.value != null) {
                        GlassActionButton(Icons.Default.InsertEmoticon, "Выбрать фрагмент", modifier = Modifier.fillMaxWidth(), accent = true) { showMusicTrim.value = true }
                        Text(
                            if (audioDurationMs.longValue > 0) "Выбрано ${audioDurationMs.longValue / 1000} сек" else "Длина аудио неизвестна, будет взята начальная позиция",
                            fontSize = 12.sp,
                            color = TextGray,
                            textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }
            if (capturedType.value == "VIDEO") {
                // The milliseconds are truncated to whole seconds and then split into minutes and
                // zero-padded seconds. For example, 75_000 ms gives 75 seconds, shown as "1:15".
                val seconds = (videoDurationMs.longValue / 1000).toInt()
                Text("Длительность · ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}",   fontSize = 12.sp, color = TextWhite)
                // The trim slider is hidden until a positive video duration is known; the retake
                // button resets it to 0.
                if (videoDurationMs.longValue > 0) {
                    // The value is floored at 1 second so the slider range is never empty. A 400
                    // ms clip gives 0.4, which is raised to 1.0.
                    val maxSeconds = max(1f, videoDurationMs.longValue / 1000f)
                    // Each drag is clamped so the start stays within 0..max−1 and the fragment is
                    // 1 to 10 seconds long without passing the end. With maxSeconds 30, a raw
                    // range of 5..25 becomes 5..15. The end's lower bound min(s+1, max) never
                    // exceeds its upper bound min(max, s+10), so coerceIn cannot throw. The lambda
                    // is rebuilt only when maxSeconds changes. A trimRange value set from outside
                    // is not clamped until the next drag.
                    RangeSlider(
                        value = trimRange.value,
                        onValueChange = remember(maxSeconds) {
                            { raw: ClosedFloatingPointRange<Float> ->
                                val s = raw.start.coerceIn(0f, (maxSeconds - 1f).coerceAtLeast(0f)); val e = raw.endInclusive.coerceIn((s + 1f).coerceAtMost(maxSeconds), min(maxSeconds, s + 10f)); trimRange.value = s..e
                            }
                        },
                        valueRange = 0f..maxSeconds,
                        modifier = Modifier.height(28.dp),
                        colors = SliderDefaults.colors(thumbColor = NeonYellow, activeTrackColor = NeonYellow)
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // The displayed bounds are truncated with toInt, so a range of 2.7..9.9
                        // shows as "2–9 сек".
                        Text("Фрагмент · ${trimRange.value.start.toInt()}–${trimRange.value.endInclusive.toInt()} сек", fontSize = 12.sp, color = TextGray)
                        // isTrimming is set before launching, so the button is disabled at once
                        // and cannot start a second trim. trimCaptured receives the state holders
                        // rather than their current values. A scope created by MainScope() is not
                        // tied to this composition, so the trim keeps running if the panel leaves
                        // the screen.
                        TextButton(remember(context, file) { {
                            isTrimming.value = true
                            MainScope().launch { trimCaptured(context, file, trimRange, selectedMusic, isTrimming, capturedFile, videoDurationMs) }
                        } }, enabled = !isTrimming.value && trimRange.value.endInclusive - trimRange.value.start >= 1f) { Text(if (isTrimming.value) "Обрезка…" else "Обрезать") }
                    }
                }
            }
            // The audience value is shown lowercased with underscores turned into spaces. For
            // "SELECTED" it also shows how many recipients were picked.
            TextButton({ showStoryAudience.value = true }, enabled = !storyUpload.value.active) { Text("Аудитория · ${storyAudience.value.lowercase().replace('_', ' ')}${if (storyAudience.value == "SELECTED") " · ${storyAudienceIds.value.size}" else ""}") }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Send only raises showSendTo for the caller to show a recipient picker. It does
                // not set isSending itself, although isSending disables the button and changes its
                // label.
                GlassActionButton(
                    Icons.Default.Send,
                    if (isSending.value) "Отправка…" else "Отправить",
                    Modifier.weight(1f),
                    !isSending.value && !storyUpload.value.active
                ) { showSendTo.value = true }
                // The remember keys cover viewModel, file, the audience holders and context. The
                // caption, music, timing and capture type are read through .value at click time,
                // so the values passed to publishStory are always current.
                GlassActionButton(
                    Icons.Default.AddToPhotos,
                    if (isPublishing.value) "Публикация…" else "В историю",
                    Modifier.weight(1f),
                    accent = true,
                    enabled = !isPublishing.value && !storyUpload.value.active,
                    onClick = remember(
                        viewModel,
                        file,
                        storyAudience,
                        storyAudienceIds,
                        context
                    ) {
                        {
                            // isPublishing is set before the call and cleared only in the
                            // completion callback, so the button stays disabled until publishStory
                            // reports back. The music URI is passed as its string form, or null
                            // when none is chosen.
                            isPublishing.value =
                                true; viewModel.publishStory(
                            file.absolutePath,
                            capturedType.value,
                            storyCaption.value,
                            selectedMusic.value?.toString(),
                            audioStartMs.longValue,
                            audioDurationMs.longValue,
                            storyAudience.value,
                            storyAudienceIds.value
                        ) { done ->
                            isPublishing.value =
                                false; Toast.makeText(
                            context,
                            if (done) "История опубликована" else "Публикация отменена или не удалась",
                            Toast.LENGTH_SHORT
                        ).show()
                        }
                        }
                    }
                )
            }
            // Remembered on viewModel so the cancel callback keeps the same reference across
            // recompositions.
            StoryUploadProgress(storyUpload.value, remember(viewModel) { viewModel::cancelStoryUpload })
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Saving follows the same pattern as trimming. isSaving is raised first to disable
                // the button, and saveCaptured is launched on a fresh MainScope with the holder
                // itself, so it can see and change the flag.
                GlassActionButton(
                    Icons.Default.Download,
                    if (isSaving.value) "Сохранение…" else "Скачать",
                    Modifier.weight(1f),
                    enabled = !isSaving.value,
                    onClick = remember(context, file) {
                        {
                            isSaving.value =
                                true; MainScope().launch { saveCaptured(context, file, isSaving) }
                        }
                    }
                )
                // Retake clears the captured file and the sending flag and resets the video
                // duration to 0, which hides the trim slider until the next capture reports a
                // length. Caption, music, trim range and audience keep their values.
                GlassActionButton(
                    Icons.Default.Replay,
                    "Переснять",
                    Modifier.weight(1f),
                    enabled = !storyUpload.value.active
                ) {
                    capturedFile.value = null; isSending.value = false; videoDurationMs.longValue =
                        0L
                }
            }
        }
    }
}
