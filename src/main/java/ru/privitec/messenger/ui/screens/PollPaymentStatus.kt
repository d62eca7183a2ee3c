/*
 * Polls the server for the pending payment's status and updates the billing state shown on screen.
 * After one refresh, it reads the stored payment id and asks for its status up to 40 times, 3
 * seconds apart, so about two minutes in all. Only succeeded, canceled and not_found end the loop
 * early. A session error stops polling and sets the login flag, while coroutine cancellation
 * passes through.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException
import ru.privitec.messenger.data.network.AccountSessionRequired
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

suspend fun pollPaymentStatus(model: MessengerViewModel, sessionRequired: MutableState<Boolean>, billingError: MutableState<String?>, pendingPaymentId: MutableState<String?>, client: PremiumClient, uid: String, billingNotice: MutableState<String?>) {
    refresh(model, sessionRequired, billingError)
    try {
        // With no stored payment id there is nothing to poll, so it returns without any notice.
        val paymentId = paymentIdValue(pendingPaymentId) ?: return
        repeat(40) {
            try {
                // Any other status matches no branch and falls through to the delay, so polling
                // goes on.
                when (client.paymentStatus(uid, paymentId)) {
                    "succeeded" -> {
                        refresh(model, sessionRequired, billingError)
                        client.clearPayment(uid)
                        setPaymentId(pendingPaymentId, null)
                        setNotice(billingNotice, "Оплата подтверждена. Premium активирован.")
                        return
                    }
                    "canceled" -> {
                        client.clearPayment(uid)
                        setPaymentId(pendingPaymentId, null)
                        setNotice(billingNotice, "Оплата отменена. Можно выбрать тариф снова.")
                        return
                    }
                    "not_found" -> {
                        // The stored payment id is kept here, so the user can still quote it.
                        setError(billingError, "Платёж не найден. Обратитесь в поддержку с номером $paymentId")
                        return
                    }
                }
            } catch (exception: AccountSessionRequired) {
                throw exception
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                setError(billingError, "Не удалось проверить оплату. Попробуем ещё раз.")
            }
            delay(3000)
        }
        // Reached only after all 40 checks end without a final status; the payment id stays
        // stored.
        setNotice(billingNotice, "Платёж ещё обрабатывается. Его статус сохранён — проверьте позже.")
    } catch (exception: AccountSessionRequired) {
        setRequiresLogin(sessionRequired, true)
    }
}
