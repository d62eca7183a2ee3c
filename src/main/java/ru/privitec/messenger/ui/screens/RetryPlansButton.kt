/*
 * Shows a retry button that reloads the premium plan list in a coroutine launched on scope. On
 * success the new plans replace plansState and errorState is cleared; on any Exception the message
 * goes to errorState and the previous plans stay.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.data.premium.PremiumPlan

internal class RetryPlansButton(
    private val scope: CoroutineScope,
    private val client: PremiumClient,
    private val plansState: MutableState<List<PremiumPlan>>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // The click lambda is remembered with scope and client as keys, so it is rebuilt only when
        // one of them changes.
        TextButton(onClick = remember(scope, client) {
            {
                scope.launch {
                    try {
                        plansState.value = client.plans()
                        errorState.value = null
                    } catch (e: Exception) {
                        errorState.value = e.message
                    }
                }
            }
        }) { Text("Повторить") }
    }
}
