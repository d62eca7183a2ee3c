/*
 * Click handler that stores this plan's id as the selected plan only while paymentId returns null
 * for paymentIdState; otherwise the selection stays unchanged.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.premium.PremiumPlan

internal class PremiumPlanSelectAction(
    private val option: PremiumPlan,
    private val paymentIdState: MutableState<String?>,
    private val selectedState: MutableState<String>,
) {
    operator fun invoke() {
        if (paymentId(paymentIdState) == null) setSelectedPlanId(selectedState, option.id)
    }
}
