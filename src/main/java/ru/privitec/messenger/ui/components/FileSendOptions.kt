/*
 * Renders the send choices for one chosen file: a caption with its name and size, then a filled
 * button that sends it as compressed media and an outlined button that sends it as an uncompressed
 * file. Each button's click passes sendAfterStoragePermission the context, the legacy storage
 * permission launcher, the shared pendingLegacySend state and a lambda. That lambda sends, sets
 * showMediaSendTypeDialog to null through setSendTypeDialogState, then calls onDismiss. The class
 * implements a composable function type, so an instance is used directly as composable content.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray

/**
 * Every constructor value is a fixed val, so showing a different file or flipping isVideo needs a
 * new instance; showMediaSendTypeDialog and pendingLegacySend are only passed on, never read here.
 */
class FileSendOptions(
    private val fileItem: RealFileItem,
    private val context: Context,
    private val legacyStoragePermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val onSendMedia: ((String, String, Boolean) -> Unit)?,
    private val isVideo: Boolean,
    private val onDismiss: () -> Unit,
    private val onSendFile: (String, String, String) -> Unit,
    private val showMediaSendTypeDialog: MutableState<RealFileItem?>,
    private val pendingLegacySend: MutableState<(() -> Unit)?>,
) : @Composable () -> Unit {
    /**
     * Called each time the content composes, reading the same fileItem and callbacks every time.
     */
    @Composable
    override fun invoke() {
        Column() {
            // Name and sizeText are joined as they are; name a.jpg with sizeText 2 MB gives "Файл:
            // a.jpg (2 MB)".
            Text(
                text = "Файл: " + fileItem.name + " (" + fileItem.sizeText + ")",
                color = textGray,
                fontSize = 13.sp
            )
            Spacer(modifier = Modifier.height(14.dp))
            // The click lambda is cached across recompositions and rebuilt only when one of the
            // listed keys changes, so a new callback or file reaches the next click.
            val onSendMediaClick = remember(
                context,
                legacyStoragePermissionLauncher,
                onSendMedia,
                fileItem,
                isVideo,
                onDismiss
            ) { { sendAfterStoragePermission(context, legacyStoragePermissionLauncher, pendingLegacySend,{ onSendMedia?.invoke(fileItem.name, fileItem.file.absolutePath, isVideo)
                    // Runs after the send call; when onSendMedia is null nothing is sent, yet the
                    // dialog state is still cleared and onDismiss still runs.
                    setSendTypeDialogState(showMediaSendTypeDialog, null)
                    onDismiss() })
            } }
            // The filled yellow button with black content marks the compressed option; the
            // outlined one below it is styled in yellow on its border, icon and text.
            val colors = ButtonDefaults.buttonColors(containerColor = neonYellow)
            val shape = RoundedCornerShape(12.dp)
            // isVideo picks the icon and label here, and the same flag is passed as the third
            // argument to onSendMedia.
            Button(
                onClick = onSendMediaClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = shape,
                colors = colors
                , content = {
                     Icon(
                        if (isVideo) Icons.Default.Videocam else Icons.Default.Image,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = Color.Black
                    )
                     Spacer(modifier = Modifier.width(8.dp))
                     Text(
                        text = if (isVideo) "Как видео (со сжатием)" else "Как фото (со сжатием)",
                        color = Color.Black,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The plain-file path passes the size text where the media path passes isVideo.
            // onSendFile is non-nullable, so this path always sends.
            val onSendFileClick = remember(
                context,
                legacyStoragePermissionLauncher,
                onSendFile,
                fileItem,
                onDismiss
            ) { { sendAfterStoragePermission(context, legacyStoragePermissionLauncher, pendingLegacySend,{ onSendFile(fileItem.name, fileItem.file.absolutePath, fileItem.sizeText)
                    // Same order as the media path: send, clear the shared dialog state, then
                    // dismiss.
                    setSendTypeDialogState(showMediaSendTypeDialog, null)
                    onDismiss() })
            } }
            // Copies the default outlined border and replaces only its brush, so the default width
            // is kept.
            val stroke = ButtonDefaults.outlinedButtonBorder.copy(brush = SolidColor(neonYellow))
            val outlinedShape = RoundedCornerShape(12.dp)
            // Both buttons share the same 46 dp height, full width and 12 dp corners, so they line
            // up as a pair.
            OutlinedButton(
                onClick = onSendFileClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(46.dp),
                shape = outlinedShape,
                border = stroke
                , content = {
                     Icon(Icons.Default.InsertDriveFile, contentDescription = null, modifier = Modifier.size(18.dp), tint = neonYellow)
                     Spacer(modifier = Modifier.width(8.dp))
                     Text(text = "Как файл (без сжатия)", color = neonYellow, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }

            )
        }
    }
}
