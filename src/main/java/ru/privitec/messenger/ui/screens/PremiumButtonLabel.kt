/*
 * Picks the purchase button text from shared Compose state. It shows progress, a login prompt, a
 * pending payment, or a renew or subscribe offer with the plan price.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import ru.privitec.messenger.data.premium.PremiumPlan
import ru.privitec.messenger.data.premium.PremiumStatus

@Composable
internal fun RowScope.PremiumButtonLabel(
    plan: PremiumPlan?,
    busy: MutableState<Boolean>,
    requiresLogin: MutableState<Boolean>,
    paymentId: MutableState<String?>,
    status: State<PremiumStatus>,
) {
    // Branches are tried in order, so busy outranks login and a pending payment, and a pending
    // payment outranks the active-status check.
    val label = when {
        busy.value -> "Создаём платёж…"
        requiresLogin.value -> "Подтвердить вход"
        paymentId.value != null -> "Открыть оплату"
        status.value.active -> "Продлить · ${plan?.amount ?: 0} ₽"
        else -> "Подключить · ${plan?.amount ?: 0} ₽"
    }
    Text(label, fontWeight = FontWeight.Bold)
}
