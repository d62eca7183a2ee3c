/*
 * Shows the premium purchase panel and sends its main button to one of three actions: sign in,
 * reopen a pending payment, or start a new payment for the plan. The caller owns every mutable
 * state, so flags and messages written here or by the launched helpers redraw this column on the
 * next recomposition. A payment start and a payment check run as coroutines in the given scope and
 * get the same state holders. While a payment id is set, an extra button lets the user check that
 * payment.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.data.premium.PremiumPlan
import ru.privitec.messenger.data.premium.PremiumStatus
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

@Composable
internal fun PremiumColumnContent(
    plan: PremiumPlan?,
    uid: String,
    onLogin: () -> Unit,
    paymentId: MutableState<String?>,
    api: PremiumClient,
    scope: CoroutineScope,
    context: Context,
    viewModel: MessengerViewModel,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    requiresLogin: MutableState<Boolean>,
    status: State<PremiumStatus>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 20.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Messages appear only while their state is non-null, and the error sits above the notice.
        error.value?.let { Text(it, color = Color(0xFFFFB1B1), fontSize = 12.sp) }
        notice.value?.let { Text(it, color = DiamondBlue, fontSize = 12.sp) }
        Button(
            onClick = {
                if (requiresLogin.value || uid.isBlank()) {
                    onLogin()
                } else if (paymentId.value != null) {
                    // A pending payment is reopened rather than started again; if the client
                    // returns no URL, the tap does nothing.
                    api.pendingUrl(uid)?.let { openPayment(context, error, it) }
                } else {
                    plan?.let {
                        // Setting busy before the launch disables the button at once, which stops
                        // a second tap from starting a duplicate payment. The old messages are
                        // also cleared.
                        busy.value = true
                        error.value = null
                        notice.value = null
                        scope.launch { startPremiumPayment(api, uid, it, paymentId, context, error, requiresLogin, busy) }
                    }
                }
            },
            enabled = !(busy.value || loading.value) && (plan != null || requiresLogin.value || paymentId.value != null),
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 54.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DiamondBlue,
                contentColor = Color(0xFF0A1620),
            ),
        ) {
            PremiumButtonLabel(plan, busy, requiresLogin, paymentId, status)
        }
        // The check button is only present while a payment id exists, and it is disabled while
        // busy.
        if (paymentId.value != null) {
            TextButton(
                onClick = { scope.launch { checkPayment(api, uid, busy, viewModel, requiresLogin, error, paymentId, notice) } },
                enabled = !busy.value,
                modifier = Modifier.align(Alignment.CenterHorizontally),
            ) { PremiumCheckPaymentLabel() }
        }
        Text(
            text = "Разовая оплата через ЮKassa. Без автоматических списаний.",
            color = Color(0xFF9BA8BC),
            fontSize = 11.sp,
        )
    }
}
