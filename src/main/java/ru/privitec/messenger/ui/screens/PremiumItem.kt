/*
 * Draws the premium subscription entry as a rounded, bordered card meant for a lazy list, with a
 * diamond icon, a title and subtitle column and a trailing arrow. A click anywhere on the card
 * calls onOpenPremium. The subtitle reads the premium State during composition, so the card
 * recomposes when the subscription status or remaining days change.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Diamond
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.premium.PremiumStatus

@OptIn(
    androidx.compose.material3.ExperimentalMaterial3Api::class,
    androidx.compose.foundation.layout.ExperimentalLayoutApi::class,
)
internal class PremiumItem(
    private val onOpenPremium: () -> Unit,
    private val premium: State<PremiumStatus>,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Passing onClick to Surface makes the whole card one tappable target, including its
        // padding and icons, rather than just the text.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            onClick = onOpenPremium,
            shape = RoundedCornerShape(18.dp),
            color = Color(0xFF171B22),
            border = BorderStroke(1.dp, Color(0xFF292E38)),
        ) {
            Row(
                modifier = Modifier.padding(18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no content description, so screen readers get the card's meaning
                // from the title and subtitle text.
                Icon(
                    imageVector = Icons.Default.Diamond,
                    null,
                    tint = Color(0xFF9BA8BC),
                    modifier = Modifier.size(26.dp),
                )
                // weight(1f) gives the text column all the width left after both icons, which
                // pushes the arrow to the card's right edge. The weight modifier is available here
                // because this call sits inside the Row's scope.
                Column(Modifier.weight(1f).padding(horizontal = 14.dp)) {
                    Text(
                        "Privitec Premium",
                        color = Color.White,
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 16.sp,
                    )
                    // An active subscription shows the days left, so daysLeft = 12 gives "Активен
                    // · осталось 12 дн.". An inactive one shows a generic description, and
                    // daysLeft is not read at all.
                    Text(
                        if (premium.value.active) "Активен · осталось ${premium.value.daysLeft} дн." else "Подписка и возможности аккаунта",
                        color = Color(0xFF9BA8BC),
                        fontSize = 12.sp,
                    )
                }
                // Because the arrow icon is auto-mirrored, it flips to point left in right-to-left
                // layouts.
                Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Color(0xFF737D8C))
            }
        }
    }
}
