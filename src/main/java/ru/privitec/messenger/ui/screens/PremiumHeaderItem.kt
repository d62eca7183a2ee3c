/*
 * Draws the premium screen's header card from two State holders. The current user supplies the
 * avatar and name, and the premium status picks the frame glow, the headline and the subtitle.
 * Because State.value is read inside the composable, a change to either holder recomposes the
 * card.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.data.premium.PremiumStatus
import ru.privitec.messenger.ui.components.AvatarWithGlow

/**
 * PremiumItem: аватар с рамкой, заголовок и описание статуса.
 */
internal class PremiumHeaderItem(
    private val userState: State<UserEntity?>,
    private val statusState: State<PremiumStatus>,
) {
    /**
     * The operator form lets whoever holds this object call it directly with the item scope, as
     * header(scope).
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {

        // The background comes before the padding, so the gradient in its 28.dp rounded shape also
        // fills the 24.dp inset around the content.
        Column(
          modifier = Modifier
            .fillMaxWidth()
            .background(
              Brush.linearGradient(
                listOf(
                  Color(0xFF18394B),
                  Color(0xFF35264F),
                )
              ),
              RoundedCornerShape(28.dp),
            )
            .padding(24.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
          // Active users get their own frame; everyone else sees the "diamond" frame. A missing
          // user or name shows "Privitec".
          AvatarWithGlow(
            imageUrl = userState.value?.avatarUrl,
            displayName = userState.value?.name ?: "Privitec",
            size = 78f,
            isPremium = (if (statusState.value.active) statusState.value.frame else "diamond") != "none",
          )
          // The headline depends only on status.active. The frame and the days left play no part
          // here.
          Text(
            text = if (statusState.value.active) {
              "Premium активен"
            } else {
              "Больше возможностей"
            },
            color = Color.White,
            fontSize = 25.sp,
            fontWeight = FontWeight.Bold,
          )
          // For active users, until is cut to its first 10 characters, so a timestamp like
          // YYYY-MM-DDThh:mm shows as YYYY-MM-DD. A null until leaves the text ending in "до ".
          Text(
            text = if (statusState.value.active) {
              "Осталось ${statusState.value.daysLeft} дн. · до ${statusState.value.until?.take(10).orEmpty()}"
            } else {
              "Алмазный профиль и дополнительные возможности для ваших чатов"
            },
            fontSize = 14.sp,
            color = DiamondBlue,
          )
        }
      }
}
