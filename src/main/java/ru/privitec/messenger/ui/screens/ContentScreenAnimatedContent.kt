/*
 * Draws a story caption field and a music chip row, keeping all state in holders passed in by the
 * caller, so this composable only reads and writes those holders. The caption is capped at 500
 * characters. Tapping the chip raises one of two caller-owned flags: trimming for the current
 * track, or the music explorer when no track is set. The summary text and the remove button appear
 * only while a track is selected, and removing it restores the start offset and duration defaults.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite

@Composable
internal fun AnimatedVisibilityScope.StoryCaptionAndMusic(
    storyCaption: MutableState<String>,
    selectedMusic: MutableState<Uri?>,
    pendingMusic: MutableState<Uri?>,
    showMusicTrim: MutableState<Boolean>,
    showMusicExplorer: MutableState<Boolean>,
    context: Context,
    audioDurationMs: MutableLongState,
    audioStartMs: MutableLongState
) {

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = storyCaption.value,
            onValueChange = { storyCaption.value = it.take(500) },
            placeholder = { Text("Подпись к истории...", color = TextGray, fontSize = 13.sp) },
            modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = TextWhite,
                unfocusedTextColor = TextWhite,
                focusedBorderColor = NeonYellow,
                unfocusedBorderColor = Color.White.copy(alpha = 0.3f)
            ),
            maxLines = 2
        )
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            FilterChip(
                selected = selectedMusic.value != null,
                leadingIcon = { Icon(Icons.Default.MusicNote, null, Modifier.size(14.dp)) },
                onClick = {
                    if (selectedMusic.value != null) {
                        // Only pendingMusic and the trim flag are set here. selectedMusic stays
                        // unchanged, so the trim step works on a copy of the current track.
                        pendingMusic.value = selectedMusic.value
                        showMusicTrim.value = true
                    } else {
                        showMusicExplorer.value = true
                    }
                },
                label = {
                    // Display name of the selected track, looked up through the content resolver
                    val musicName = selectedMusic.value?.let { uri ->
                        try {
                            // This queries just the display-name column with no selection, and use
                            // closes the cursor. An empty cursor gives null, and any exception,
                            // such as a missing column, also gives null. Both cases fall back to
                            // the generic label, so musicName is null only when no track is
                            // selected. The query runs again each time the label recomposes.
                            context.contentResolver.query(
                                uri,
                                arrayOf(MediaStore.Audio.Media.DISPLAY_NAME),
                                null, null, null
                            )?.use { c ->
                                if (c.moveToFirst()) c.getString(
                                    c.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME)
                                ) else null
                            }
                        } catch (e: Exception) { null } ?: "Музыка"
                    }
                    Text(
                        musicName ?: "Добавить музыку",
                        fontSize = 11.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.widthIn(max = 120.dp)
                    )
                }
            )
            if (selectedMusic.value != null) {
                // Integer division truncates to whole seconds. For example, a duration of 12500 ms
                // shows as 12, and a start of 1999 ms shows as 0.
                Text(
                    "${audioDurationMs.longValue / 1000} сек · с ${audioStartMs.longValue / 1000} сек",
                    color = TextGray,
                    fontSize = 12.sp
                )
            }
            if (selectedMusic.value != null) {
                // Clearing the track also resets the start to 0 ms and the duration to 10000 ms,
                // so the next pick begins with a 10-second window from the start of the track.
                TextButton(
                    onClick = {
                        selectedMusic.value = null
                        audioStartMs.longValue = 0L
                        audioDurationMs.longValue = 10000L
                    }
                ) { Text("Убрать", color = TextGray, fontSize = 11.sp) }
            }
        }
    }
}
