/*
 * Creates a payment for the chosen plan, stores its id for the status poll, then opens the payment
 * URL. A session error sets the login flag, other failures show their message, and cancellation is
 * rethrown. The busy flag is cleared in finally on every path.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.privitec.messenger.data.network.AccountSessionRequired
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.data.premium.PremiumPlan

suspend fun startPremiumPayment(client: PremiumClient, uid: String, plan: PremiumPlan, pendingPaymentId: MutableState<String?>, context: Context, billingError: MutableState<String?>, sessionRequired: MutableState<Boolean>, billingBusy: MutableState<Boolean>) {
    try {
        val payment = client.create(uid, plan.id)
        // The id is stored before the page opens, so it stays set even if opening then fails.
        setPaymentId(pendingPaymentId, payment.id)
        openPayment(context, billingError, payment.url)
    } catch (exception: AccountSessionRequired) {
        setRequiresLogin(sessionRequired, true)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (exception: Exception) {
        setError(billingError, exception.message ?: "Не удалось открыть оплату")
    } finally {
        setBusy(billingBusy, false)
    }
}
