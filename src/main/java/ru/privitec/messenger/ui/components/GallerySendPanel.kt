/*
 * Renders the bottom panel of a gallery picker that sends the chosen media. Every editable value
 * lives in a state holder supplied by the caller, so the caller can read back whatever this panel
 * writes. The two flags choose the layout: neither flag shows a caption field and a compression
 * toggle, and selectionMode shows a video-preview action. The send button appears in every case,
 * hands over the selection, caption and compression choice, then calls onDismiss.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Help
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textWhite

/**
 * Implementing a composable function type lets an instance be called wherever a composable lambda
 * is expected, and each invoke reads the shared state afresh.
 */
internal class GallerySendPanel(
    private val onlyPhotos: Boolean,
    private val selectionMode: Boolean,
    private val onSendMedia: (List<GalleryMediaItem>, String, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val captionText: MutableState<String>,
    private val sendCompressed: MutableState<Boolean>,
    private val showCompressionInfo: MutableState<Boolean>,
    private val selectedItems: SnapshotStateList<GalleryMediaItem>,
    private val previewVideoItem: MutableState<GalleryMediaItem?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Both option blocks below use the same condition, so they appear or vanish together; with
        // onlyPhotos set and selectionMode clear, only the send button remains.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
            horizontalAlignment = Alignment.Start,
        ) {

            if (!onlyPhotos && !selectionMode) {

                // The local delegate shadows the constructor field, so typing writes straight into
                // the caller's state holder.
                var captionText by this@GallerySendPanel.captionText

                OutlinedTextField(
                    value = captionText,
                    onValueChange = { text ->
                        captionText = text
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    placeholder = {
                        Text("Подпись", style = galleryTextStyle(13.sp, charcoal))
                    },
                    shape = RoundedCornerShape(16.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = textWhite,
                        unfocusedTextColor = textWhite,
                        focusedBorderColor = neonYellow,
                        unfocusedBorderColor = Color(0xFF222222)
                    )
                )

                Spacer(Modifier.height(8.dp))

            }

            if (!onlyPhotos && !selectionMode) {

                // The flag maps to an index, true to 0 and false to 1, and a tap stores whether
                // index 0 was chosen.
                var sendCompressed by this@GallerySendPanel.sendCompressed

                var showCompressionInfo by this@GallerySendPanel.showCompressionInfo

                Row(
                    modifier = Modifier,
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {

                    // Index 0 is the compressed option, index 1 sends the media as a file
                    LiquidGlassSegmentedControl(
                        listOf("Со сжатием", "Отправить как файл"),
                        if (sendCompressed) 0 else 1,
                        { index ->
                            sendCompressed = index == 0
                        },
                        Modifier
                            .weight(1f)
                    )

                    // This only raises the flag; nothing in this panel lowers it again.
                    IconButton(
                        onClick = { showCompressionInfo = true },
                        modifier = Modifier
                            .size(38.dp)
                    ) {
                        Icon(
                            imageVector = Icons.Default.Help
                            ,
                            contentDescription = "Информация о сжатии",
                            tint = textWhite
                        )
                    }

                }

                Spacer(Modifier.height(8.dp))

            }

            if (selectionMode) {

                var previewVideoItem by this@GallerySendPanel.previewVideoItem

                // An empty selection stores null, and with several items only the first in the
                // list is previewed.
                TextButton(
                    onClick = {
                        previewVideoItem = selectedItems.firstOrNull()
                    }
                ) {
                    Text("Превью видео", style = galleryTextStyle(14.sp, neonYellow))
                }

            }

            // toList copies the snapshot list, so later changes to the selection do not reach the
            // receiver. Caption and compression values are passed in every mode, including
            // selection mode where their controls are hidden. onDismiss runs only after
            // onSendMedia returns.
            Button(
                onClick = {
                    onSendMedia(selectedItems.toList(), captionText.value, sendCompressed.value)
                    onDismiss()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = neonYellow)
            ) {
                Text(
                    text = if (selectionMode) {
                        if (onlyPhotos) {
                            // A count appears only in selection mode with onlyPhotos set and more
                            // than one item: three selected photos put 3 in the label, while one
                            // item, none, or mixed media get the plain chat label.
                            if (selectedItems.size > 1) {
                                val word = if (selectedItems.size >= 5) "фото" else "фото"
                                "Отправить ${selectedItems.size} $word в чат"
                            } else {
                                "Отправить в чат"
                            }
                        } else {
                            "Отправить в чат"
                        }
                    } else {
                        "Отправить в Fragment"
                    },
                    style = galleryTextStyle(14.sp, Color.Black, FontWeight.SemiBold)
                )
            }

        }

    }
}
