/*
 * Draws the account-switcher card on the profile screen: one row per stored account, then a button
 * to add an account and a button to log out. The list and the current user come in as Compose
 * State objects and are read inside invoke, so the card recomposes when either changes. A row is
 * highlighted when its id equals the current user's id. Tapping an inactive row or its button
 * calls viewModel.switchAccount and shows a short Toast. The add button only calls the onOpenAuth
 * callback, and the logout button calls viewModel.logout.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.components.AvatarWithGlow
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

/**
 * The collaborators are held as fields so that invoke takes only the lazy item scope. Both State
 * arguments are read with .value during composition, which subscribes the card to their updates;
 * passing plain snapshots instead would freeze the list and the highlight.
 */
internal class ProfileScreenAccountsItem(
    private val onOpenAuth: () -> Unit,
    private val allAccounts: State<List<UserEntity>>,
    private val viewModel: MessengerViewModel,
    private val context: Context,
    private val currentUser: State<UserEntity?>
) {

    /**
     * As an operator, invoke lets an instance be called like a function, for example
     * instance(scope), in the body of a lazy list item.
     */
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The modifier order matters: clip comes before background so the fill follows the 16dp
        // rounded corners, the border is drawn on the same shape, and the trailing padding is the
        // inner spacing around the rows.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(Color(0xFF0D0D0D))
                .border(1.dp, Color(0xFF222222), RoundedCornerShape(16.dp))
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Rows follow the list's order. An empty list renders only the two buttons. With no
            // current user, the safe call yields null, so each row's id is compared against null.
            allAccounts.value.forEach { acc ->
                val isActive = acc.id == currentUser.value?.id
                
                // Because clickable comes before padding(10.dp), the whole row, including its
                // padding, responds to taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(if (isActive) Color(0xFF1E1A00) else Color(0xFF141414))
                        .border(
                            width = if (isActive) 1.2.dp else 0.5.dp,
                            color = if (isActive) neonYellow else Color(0xFF282828),
                            shape = RoundedCornerShape(12.dp)
                        )
                        .clickable {
                            // This guard stops a tap on the active row from re-switching to the
                            // same account or showing the toast again.
                            if (!isActive) {
                                // The switch is requested first, and then the toast reports the
                                // name captured from this iteration's account.
                                viewModel.switchAccount(acc.id)
                                Toast.makeText(
                                    context, 
                                    "Переключено на аккаунт: ${acc.name}", 
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    AvatarWithGlow(
                        imageUrl = acc.avatarUrl,
                        displayName = acc.name,
                        size = 36f,
                        isOnline = false,
                        isOwnProfile = true
                    )
                    
                    Spacer(modifier = Modifier.width(10.dp))
                    
                    // weight(1f) gives the name column all the width the avatar and trailing
                    // element leave free. That pushes the badge or button to the right edge, and
                    // long names shrink this column instead of the trailing element.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = acc.name,
                            color = textWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The username takes the accent colour only on the active row, which
                        // matches that row's border.
                        Text(
                            text = acc.username,
                            color = if (isActive) neonYellow else textGray,
                            fontSize = 11.5.sp
                        )
                    }
                    
                    // The active row gets a static badge with no action. Every other row gets a
                    // button that does the same thing as tapping the row.
                    if (isActive) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(neonYellow)
                                .padding(horizontal = 8.dp, vertical = 3.dp)
                        ) {
                            Text(
                                text = "АКТИВЕН",
                                color = Color.Black,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    } else {
                        // Unlike the row click, this handler has no isActive check. That is safe
                        // here because this branch only renders for inactive rows.
                        OutlinedButton(
                            onClick = {
                                viewModel.switchAccount(acc.id)
                                Toast.makeText(
                                    context, 
                                    "Переключено на аккаунт: ${acc.name}", 
                                    Toast.LENGTH_SHORT
                                ).show()
                            },
                            modifier = Modifier.height(30.dp),
                            shape = RoundedCornerShape(10.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 2.dp)
                        ) {
                            Text(
                                text = "ВЫБРАТЬ",
                                color = Color.White,
                                fontSize = 11.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            
            // Кнопка добавления аккаунта
            OutlinedButton(
                onClick = { onOpenAuth() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp),
                shape = RoundedCornerShape(12.dp),
                border = ButtonDefaults.outlinedButtonBorder.copy(
                    brush = SolidColor(neonYellow.copy(alpha = 0.8f))
                )
            ) {
                // The plus sign and the label sit in a vertically centred row, so the two text
                // sizes (16sp and 12sp) line up on a shared centre line.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "+",
                        color = neonYellow,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = "Добавить аккаунт",
                        color = neonYellow,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            // Выход из активного аккаунта: без активного аккаунта приложение показывает экран входа
            OutlinedButton(
                onClick = { viewModel.logout() },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(38.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                // This button keeps the default outlined border, while the add button above swaps
                // the border brush for the accent colour at 80% alpha.
                Text(text = "Выйти из аккаунта", color = textGray, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }
    }
}
