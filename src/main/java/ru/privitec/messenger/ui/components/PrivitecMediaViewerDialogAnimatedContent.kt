/*
 * Draws the top bar of a media viewer as a callable composable object: a close button, the
 * sender's avatar or initial, sender and file labels, and a row of action buttons chosen by the
 * media type and by which optional values were supplied. Every input comes through the
 * constructor, including three MutableState holders shared with the caller. The bar reads those
 * holders to pick icons and colors, and the sticker-save and playback handlers write them, so the
 * bar recomposes after each click. Save and download pass a URL and a file name to
 * downloadMediaToDevice, and share sends an absolute link through a text intent.
 */
package ru.privitec.messenger.ui.components

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextGray
import ru.privitec.messenger.ui.theme.TextWhite
import ru.privitec.messenger.data.network.PrivitecApiClient

/**
 * Handlers and labels are fixed at construction. A null onDelete hides the delete button, and
 * mediaType is compared against the exact strings STICKER, IMAGE and VIDEO, so any other casing
 * shows neither the sticker nor the download button. The bar never creates or releases the
 * MediaPlayer; it only toggles whatever player soundtrackPlayer holds.
 */
internal class PrivitecMediaViewerDialogAnimatedContent(
    private val dismissAnimated: () -> Unit,
    private val senderAvatar: String?,
    private val senderName: String?,
    private val fileName: String?,
    private val mediaType: String,
    private val onDelete: (() -> Unit)?,
    private val coroutineScope: CoroutineScope,
    private val mediaUrl: String,
    private val context: Context,
    private val soundtrackUrl: String?,
    private val isStickerSaved: MutableState<Boolean>,
    private val soundtrackPlayer: MutableState<MediaPlayer?>,
    private val soundtrackPlaying: MutableState<Boolean>,
) {

    /**
     * The operator lets callers invoke the instance like a composable function. Reading
     * isStickerSaved.value and soundtrackPlaying.value during composition subscribes this bar to
     * them, so writes from the handlers below redraw the matching icons.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Row(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            Arrangement.SpaceBetween,
            Alignment.CenterVertically,
        ) {
            // Giving the left group weight(1f) makes it take only the width the action buttons
            // leave, so long names are cut with an ellipsis instead of pushing the buttons off
            // screen.
            Row(
                Modifier.weight(1f),
                Arrangement.spacedBy(10.dp),
                Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = dismissAnimated,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape)
                        .background(
                            Color.White.copy(alpha = 0.12f)
                        )
                        .border(
                            1.dp,
                            Color.White.copy(alpha = 0.24f),
                            CircleShape,
                        ),
                ) {
                    Icon(Icons.Default.Close, null, modifier = Modifier.size(20.dp))
                }
                // The clip to CircleShape also clips the cropped avatar image, so a non-square
                // picture still fills a 36 dp circle.
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(
                            NeonYellow.copy(alpha = 0.3f)
                        ),
                    Alignment.Center,
                ) {
                    // Blank strings such as "" or "  " count as no avatar, just like null, and
                    // fall back to the initial.
                    if (!senderAvatar.isNullOrBlank()) {
                        AsyncImage(
                            model = senderAvatar,
                            contentDescription = senderName,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    } else {
                        // The initial is the first character uppercased, so "anna" gives "A". Only
                        // a null name shows the bullet; an empty name gives an empty text, because
                        // take(1) of "" is "".
                        Text(
                            text = senderName?.take(1)?.uppercase() ?: "•",
                            color = TextWhite,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // This weighted column gets whatever width remains after the fixed 42 dp close
                // button and 36 dp avatar, and its two lines share that width.
                Column(
                    Modifier.weight(1f),
                ) {
                    Text(
                        text = senderName ?: "Медиа",
                        color = TextWhite,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The elvis operator binds looser than the call chain, so the chain formats
                    // mediaType only. With a null fileName, "VIDEO" becomes "Video". A present but
                    // empty fileName is shown as is.
                    Text(
                        text = fileName ?: mediaType
                            .lowercase()
                            .replaceFirstChar { it.uppercase() },
                        color = TextGray,
                        fontSize = 10.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The delete button has no extra styling and calls onDelete directly. The smart
                // cast to non-null works because onDelete is a private val.
                if (onDelete != null) {
                    IconButton(
                        onClick = onDelete,
                    ) {
                        Text(text = "🗑", fontSize = 18.sp)
                    }
                }
                if (mediaType == "STICKER") {
                    // Both the background and the icon follow isStickerSaved, so after a
                    // successful save the button turns solid and shows a check mark until the
                    // caller resets the state.
                    IconButton(
                        onClick = {
                            saveStickerAction(
                                coroutineScope,
                                fileName,
                                mediaUrl,
                                context,
                                isStickerSaved,
                            )
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(
                                if (isStickerSaved.value) NeonYellow else Color.White.copy(alpha = 0.12f)
                            )
                            .border(
                                1.dp,
                                NeonYellow,
                                CircleShape,
                            ),
                    ) {
                        Text(text = if (isStickerSaved.value) "✓" else "⭐", fontSize = 18.sp)
                    }
                }
                // Visibility depends on soundtrackUrl, but the click acts on soundtrackPlayer. If
                // the player has not been set yet, the button shows but clicks do nothing.
                if (!soundtrackUrl.isNullOrBlank()) {
                    IconButton(
                        onClick = {
                            togglePlaybackAction(
                                soundtrackPlayer,
                                soundtrackPlaying,
                            )
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(
                                Color.White.copy(alpha = 0.12f)
                            )
                            .border(
                                1.dp,
                                Color.White.copy(alpha = 0.24f),
                                CircleShape,
                            ),
                    ) {
                        Text(text = if (soundtrackPlaying.value) "⏸" else "▶", fontSize = 18.sp)
                    }
                }
                // Download appears only for these two types. The type is passed on so
                // downloadAction can choose the default file extension.
                if (mediaType == "IMAGE" || mediaType == "VIDEO") {
                    IconButton(
                        onClick = {
                            downloadAction(
                                mediaType,
                                context,
                                mediaUrl,
                                fileName,
                            )
                        },
                        modifier = Modifier
                            .size(40.dp)
                            .clip(CircleShape)
                            .background(
                                Color.White.copy(alpha = 0.12f)
                            )
                            .border(
                                1.dp,
                                Color.White.copy(alpha = 0.24f),
                                CircleShape,
                            ),
                    ) {
                        Text(text = "⬇", fontSize = 18.sp)
                    }
                }
                // The share button is shown for every media type. The startsWith("http") check
                // also matches https links.
                IconButton(
                    onClick = {
                        // Relative media paths are shared as the server's full URL for that path.
                        val shareUrl = if (mediaUrl.startsWith("http")) {
                            mediaUrl
                        } else {
                            PrivitecApiClient.absoluteUrl(mediaUrl)
                        }
                        val shareText = "📷 Медиафайл из Privitec Messenger:\n$shareUrl"
                        val shareIntent = Intent(Intent.ACTION_SEND).apply {
                            // A text/plain type with EXTRA_TEXT shares the link itself rather than
                            // the file, and the chooser lets the user pick any app that accepts
                            // text.
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, shareText)
                            putExtra(Intent.EXTRA_SUBJECT, "Медиафайл Privitec Messenger")
                        }
                        context.startActivity(
                            Intent.createChooser(shareIntent, "Поделиться ссылкой")
                        )
                    },
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(
                            Color.White.copy(alpha = 0.12f)
                        )
                        .border(
                            1.dp,
                            Color.White.copy(alpha = 0.24f),
                            CircleShape,
                        ),
                ) {
                    Text(text = "🔗", fontSize = 18.sp)
                }
            }
        }
    }

    /**
     * The parameters have the same names as the fields and receive the same values from invoke.
     * The flag is set only after downloadMediaToDevice returns without throwing. If it throws, the
     * coroutine ends and the button keeps its unsaved look. Without a file name, a name like
     * sticker_123.png is built from the current milliseconds.
     */
    private fun saveStickerAction(
        coroutineScope: CoroutineScope,
        fileName: String?,
        mediaUrl: String,
        context: Context,
        isStickerSaved: MutableState<Boolean>
    ) {
        coroutineScope.launch {
            downloadMediaToDevice(context, mediaUrl, fileName ?: "sticker_${System.currentTimeMillis()}.png")
            isStickerSaved.value = true
        }
    }

    /**
     * Each click pauses a playing player or starts a paused one. runCatching absorbs exceptions
     * thrown by a player in a state that rejects pause or start.
     */
    private fun togglePlaybackAction(
        soundtrackPlayer: MutableState<MediaPlayer?>,
        soundtrackPlaying: MutableState<Boolean>
    ) {
        // With no player, the method returns before touching soundtrackPlaying, so the icon keeps
        // its previous value.
        val player = soundtrackPlayer.value ?: return
        runCatching {
            if (player.isPlaying) {
                player.pause()
            } else {
                player.start()
            }
        }
        // The flag is read back from the player instead of assumed from the branch taken. A start
        // that failed leaves it false, and a failing isPlaying call also gives false.
        soundtrackPlaying.value = runCatching { player.isPlaying }.getOrDefault(false)
    }

    /**
     * The default name depends on the type: VIDEO gives video_<millis>.mp4 and any other value
     * gives photo_<millis>.jpg. A supplied fileName is used as is. Unlike sticker saving, this
     * calls downloadMediaToDevice directly in the click handler without launching a coroutine.
     */
    private fun downloadAction(mediaType: String, context: Context, mediaUrl: String, fileName: String?) {
        val timestamp = System.currentTimeMillis()
        val defaultName = if (mediaType == "VIDEO") {
            "video_$timestamp.mp4"
        } else {
            "photo_$timestamp.jpg"
        }
        downloadMediaToDevice(context, mediaUrl, fileName ?: defaultName)
    }
}
