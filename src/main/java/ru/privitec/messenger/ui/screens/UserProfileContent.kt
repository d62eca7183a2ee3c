/*
 * Draws the header of a profile screen for either a group or a one-to-one chat: avatar, name, a
 * privacy badge or a copyable username, and a row of action buttons. The caller owns every
 * MutableState passed in; this class reads them while composing and writes back to viewer,
 * viewerName, showGalleryPicker and showEditGroupDialog, so the caller decides what opening the
 * viewer, the picker or the edit dialog means. Copying and sharing go through the private helpers
 * at the end of the class.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubbleOutline
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.ChatEntity
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextWhite

/**
 * The isGroup flag picks the layout branch throughout, and isAdmin only changes anything when
 * isGroup is true.
 */
internal class UserProfileContent(
    private val isGroup: Boolean,
    private val viewer: MutableState<Triple<String, String, String?>?>,
    private val username: String?,
    private val clipboard: ClipboardManager,
    private val context: Context,
    private val isAdmin: MutableState<Boolean>,
    private val showGalleryPicker: MutableState<Boolean>,
    private val groupAvatarState: MutableState<String>,
    private val groupNameState: MutableState<String>,
    private val viewerName: MutableState<String>,
    private val chat: ChatEntity,
    private val profileFrame: MutableState<String>,
    private val groupPrivacy: MutableState<String>,
    private val onBackClick: () -> Unit,
    private val onStartCall: () -> Unit,
    private val link: String,
    private val showEditGroupDialog: MutableState<Boolean>
) {
    /**
     * Reading each state's value during composition subscribes this content to it, so changes
     * redraw the profile.
     */
    @Composable
    operator fun invoke() {
        // Children are stacked and centred with a fixed 12dp gap, so hiding the username or badge
        // shrinks the header rather than leaving a hole.
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Admins of a group pick a new avatar; everyone else opens the current one in the viewer
            val onAvatarClick: () -> Unit = remember(isGroup, viewer) {
                {
                    // The state values are read when the click happens, not when the lambda is
                    // remembered, so admin rights or an avatar that change later still count even
                    // though they are not remember keys.
                    if (isGroup && isAdmin.value) {
                        showGalleryPicker.value = true
                    } else {
                        val avatar = groupAvatarState.value
                        // A null or blank avatar makes the click do nothing, so the viewer never
                        // opens on an empty image.
                        if (!avatar.isNullOrBlank()) {
                            // The viewer receives the address of the image, the "IMAGE" kind and a
                            // null third part, and its title is the current name.
                            viewer.value = Triple(avatar, "IMAGE", null)
                            viewerName.value = groupNameState.value
                        }
                    }
                }
            }
            Box(
                modifier = Modifier
                    .size(126.dp)
                    .clip(CircleShape)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                NeonYellow.copy(alpha = 0.32f),
                                Color.White.copy(alpha = 0.06f)
                            )
                        )
                    )
                    .border(1.dp, Color.White.copy(alpha = 0.35f), CircleShape)
                    .clickable(onClick = onAvatarClick),
                contentAlignment = Alignment.Center
            ) {
                // The online dot is shown only for direct chats, and the premium look is turned on
                // by any frame value other than "none".
                AvatarWithGlow(
                    imageUrl = groupAvatarState.value,
                    displayName = groupNameState.value,
                    size = 112f,
                    isOnline = !isGroup && chat.isOnline,
                    isPremium = profileFrame.value != "none"
                )
                // The edit badge is shown under the same condition that makes a tap open the
                // gallery picker, so the hint matches what the tap will do.
                if (isGroup && isAdmin.value) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(NeonYellow)
                            .border(2.dp, Color.Black, CircleShape),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Default.Edit,
                            contentDescription = "Сменить аватар",
                            modifier = Modifier.size(16.dp),
                            tint = Color.Black
                        )
                    }
                }
            }
            Text(
                text = groupNameState.value,
                color = TextWhite,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2
            )
            if (isGroup) {
                // Only the exact string "CLOSED" counts as closed; any other value, including an
                // empty one, shows the open badge.
                val closed = groupPrivacy.value == "CLOSED"
                // The fill uses the same colour as the border with a 0x33 alpha byte, so it is a
                // faint tint behind the coloured text.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(if (closed) 0x33FF9800 else 0x334CAF50),
                    border = BorderStroke(1.dp, Color(if (closed) 0xFFFF9800 else 0xFF4CAF50))
                ) {
                    val isClosed = groupPrivacy.value == "CLOSED"
                    Text(
                        text = if (isClosed) "Закрытая группа" else "Открытая группа",
                        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                        color = Color(if (isClosed) 0xFFFF9800 else 0xFF4CAF50),
                        fontSize = 13.sp
                    )
                }
            } else {
                // The property is copied to a local so the null check can smart-cast it; a null
                // username hides the label entirely.
                val name = username
                if (name != null) {
                    // Keyed on the text, so the remembered lambda is rebuilt whenever a different
                    // username arrives and never copies a stale one.
                    val onUsernameClick: () -> Unit = remember(clipboard, context, name) {
                        { copy(clipboard, context, name) }
                    }
                    Text(
                        text = name,
                        modifier = Modifier
                            .clip(CircleShape)
                            .clickable(onClick = onUsernameClick)
                            .padding(horizontal = 14.dp, vertical = 5.dp),
                        color = NeonYellow,
                        fontSize = 15.sp
                    )
                }
            }
            // Each button gets weight 1, so they share the width equally: three for a direct chat
            // or for a group the viewer administers, two for a group they do not administer.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The message button just runs onBackClick, sending the user back to the
                // conversation.
                ProfileBubbleAction(
                    Icons.Default.ChatBubbleOutline,
                    "Написать",
                    Modifier.weight(1f),
                    onBackClick
                )
                // Admins of a group get the settings button; other group members get no middle
                // button, because group calls are not offered.
                if (isGroup && isAdmin.value) {
                    val onSettingsClick: () -> Unit = remember {
                        { showEditGroupDialog.value = true }
                    }
                    ProfileBubbleAction(
                        Icons.Default.Settings,
                        "Настроить",
                        Modifier.weight(1f),
                        onSettingsClick
                    )
                } else if (!isGroup) {
                    ProfileBubbleAction(
                        Icons.Default.Call,
                        "Позвонить",
                        Modifier.weight(1f),
                        onStartCall
                    )
                }
                // Keyed on context and link, so sharing always sends the current link.
                val onShareClick: () -> Unit = remember(context, link, chat) {
                    { shareLink(context, link) }
                }
                ProfileBubbleAction(
                    Icons.Default.Share,
                    "Ссылка",
                    Modifier.weight(1f),
                    onShareClick
                )
            }
        }
    }

    /**
     * The text is placed on the clipboard as an AnnotatedString with no styling, and the toast
     * confirms the copy.
     */
    private fun copy(clipboard: ClipboardManager, context: Context, text: String) {
        clipboard.setText(AnnotatedString(text))
        Toast.makeText(context, "Copied!", Toast.LENGTH_SHORT).show()
    }

    private fun shareLink(context: Context, link: String) {
        // ACTION_SEND with a plain-text type lets any app that accepts shared text receive the
        // link as EXTRA_TEXT.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        // The chooser has a null title, so the system shows its default heading and asks the user
        // to pick a target app on every share.
        context.startActivity(Intent.createChooser(intent, null))
    }
}
