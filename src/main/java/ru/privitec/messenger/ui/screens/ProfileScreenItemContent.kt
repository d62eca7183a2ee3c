/*
 * Draws one item of a lazy profile list: a rounded dark card that shows the current user's
 * nickname, username, profile web link, login and a masked password, with copy, share and reveal
 * controls. The user comes in as a read-only State, and the caller owns every MutableState holder.
 * This code only reads the user and writes those holders, so any dialog that reacts to the flags
 * must be drawn by whoever owns them. Copy buttons put text on the system clipboard and show a
 * short toast. The share button opens the system chooser.
 */
package ru.privitec.messenger.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.theme.AppearancePreferences
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * The extension operator invoke lets a caller inside an item block draw the card just by calling
 * the instance like a function.
 */
class ProfileScreenItemContent(
    private val context: Context,
    private val currentUser: State<UserEntity?>,
    private val confirmLoginInput: MutableState<String>,
    private val showRevealPasswordConfirmDialog: MutableState<Boolean>,
    private val forgotLoginInput: MutableState<String>,
    private val newPasswordInput: MutableState<String>,
    private val newPasswordRepeatInput: MutableState<String>,
    private val showForgotPasswordDialog: MutableState<Boolean>
) {
    /**
     * Reading currentUser.value during composition makes the card recompose whenever the caller
     * swaps the user.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Modifier order matters: clip comes before background so the fill follows the rounded
        // corners, then the border is drawn, and padding comes last so the content sits 14dp
        // inside the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0D0D0D))
                .border(1.dp, Color(0xFF222222), RoundedCornerShape(16.dp))
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // This is looked up again on every recomposition, and all copy buttons below share it.
            val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            
            // 1. Имя пользователя (Никнейм)
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // weight(1f) gives the text column the leftover width, which keeps the button
                // pinned to the right edge even with a long name.
                Column(modifier = Modifier.weight(1f)) {
                    Text("Имя (Никнейм)", color = textGray, fontSize = 11.sp)
                    // A missing user or missing name shows the placeholder here, but the copy
                    // button below copies an empty string instead.
                    Text(
                        text = currentUser.value?.name ?: "Мой профиль",
                        color = AppearancePreferences.nickname,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The lambda reads currentUser at click time, not at composition time, and the
                // clip label is empty.
                IconButton(onClick = {
                    val nickname = currentUser.value?.name ?: ""
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", nickname))
                    Toast.makeText(context, "✓ Никнейм скопирован", Toast.LENGTH_SHORT).show()
                }) { Text("📋", color = AppearancePreferences.nickname) }
            }
            HorizontalDivider(color = Color(0xFF1C1C1C))
            
            // 2. Username
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Username", color = textGray, fontSize = 11.sp)
                    Text(
                        text = currentUser.value?.username ?: "@user",
                        color = AppearancePreferences.nickname,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // The username is copied exactly as stored, so any leading '@' stays in the
                // clipboard text.
                IconButton(onClick = {
                    val username = currentUser.value?.username ?: ""
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("Username", username))
                    Toast.makeText(context, "✓ Username скопирован", Toast.LENGTH_SHORT).show()
                }) { Text("📋", color = AppearancePreferences.nickname) }
            }
            HorizontalDivider(color = Color(0xFF1C1C1C))
            
            // 3. Ссылка на профиль
            val profileWebLink = "https://profiles.example/@${currentUser.value?.username?.trimStart('@') ?: "user"}"
            // The link above strips every leading '@' and then adds exactly one. For example,
            // username "@@abc" becomes ".../@abc", and a null user or null username becomes
            // ".../@user".
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Ссылка на профиль", color = textGray, fontSize = 11.sp)
                    // Shown as plain styled text only; tapping it does nothing, and only the
                    // buttons act on it.
                    Text(
                        text = profileWebLink,
                        color = neonYellow,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The toast repeats the whole link so the user sees what was copied.
                    IconButton(onClick = {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("Ссылка на профиль", profileWebLink))
                        Toast.makeText(context, "✓ Ссылка скопирована: $profileWebLink", Toast.LENGTH_SHORT).show()
                    }) { Text("📋", color = neonYellow) }
                    // ACTION_SEND with type text/plain is wrapped in a chooser, so the system
                    // always asks which app to use, even when a default exists. The shared text
                    // prefixes the link with a fixed sentence.
                    IconButton(onClick = {
                        val sendIntent: Intent = Intent().apply {
                            action = Intent.ACTION_SEND
                            putExtra(Intent.EXTRA_TEXT, "Мой профиль в Privitec Messenger: $profileWebLink")
                            type = "text/plain"
                        }
                        val shareIntent = Intent.createChooser(sendIntent, "Поделиться профилем Privitec")
                        context.startActivity(shareIntent)
                    }) { Text("📤", color = neonYellow) }
                }
            }
            HorizontalDivider(color = Color(0xFF1C1C1C))
            
            // 4. Логин, показ пароля
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Логин", color = textGray, fontSize = 11.sp)
                    // Fallback chain: ifBlank runs only when login is non-null and blank, and it
                    // then uses the username without leading '@'. A null login, or a blank login
                    // with no username, ends at "user". For example, login "" with username "@abc"
                    // shows "abc".
                    Text(
                        text = currentUser.value?.login?.ifBlank { currentUser.value?.username?.trimStart('@') } ?: "user",
                        color = textWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Same chain as the displayed login, but the final fallback is an empty string, so
                // copy never yields the placeholder "user".
                IconButton(onClick = {
                    val login = currentUser.value?.login?.ifBlank { currentUser.value?.username?.trimStart('@') } ?: ""
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("", login))
                    Toast.makeText(context, "✓ Логин скопирован", Toast.LENGTH_SHORT).show()
                }) { Text("📋", color = AppearancePreferences.nickname) }
            }
            HorizontalDivider(color = Color(0xFF1C1C1C))
            
            // Password row. The password itself is never read here; revealing it is left to the
            // dialog raised below.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Пароль", color = textGray, fontSize = 11.sp)
                    // A fixed mask of twelve dots that does not depend on the real password
                    // length.
                    Text(
                        text = "••••••••••••",
                        color = textWhite,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                
                // The confirmation field is cleared before the flag is raised, so the dialog opens
                // empty each time instead of keeping an earlier entry.
                FilledTonalButton(
                    onClick = {
                        confirmLoginInput.value = ""
                        showRevealPasswordConfirmDialog.value = true
                    },
                    modifier = Modifier.height(34.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(containerColor = Color(0xFF1E1A00)),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)
                ) { Text("👁 Показать", fontSize = 12.sp, color = AppearancePreferences.nickname) }
            }

            // Clears all three recovery fields before opening the dialog, so each opening starts
            // fresh. align(Alignment.End) comes from the enclosing Column scope and pushes this
            // link to the right.
            TextButton(
                onClick = {
                    forgotLoginInput.value = ""
                    newPasswordInput.value = ""
                    newPasswordRepeatInput.value = ""
                    showForgotPasswordDialog.value = true
                },
                modifier = Modifier.align(Alignment.End)
            ) {
                // Text only; the whole action lives in the TextButton's onClick.
                Text("Забыли логин или пароль?", color = textGray, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
