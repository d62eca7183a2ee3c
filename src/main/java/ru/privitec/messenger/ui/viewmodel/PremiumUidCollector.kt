/*
 * On each uid change, resets the premium status, appearance preferences and API account flag. For
 * a signed-in uid, it then loops forever, refreshing premium and switching the premium appearance
 * off once the expiry passes.
 */
package ru.privitec.messenger.ui.viewmodel

import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import ru.privitec.messenger.data.premium.PremiumStatus
import ru.privitec.messenger.ui.theme.AppearancePreferences

internal class PremiumUidCollector<T>(
    private val viewModel: MessengerViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<String?> {
    override suspend fun emit(uid: String?) {
        // A null uid becomes an empty string in all three resets.
        viewModel._premium.value = PremiumStatus(uid.orEmpty())
        AppearancePreferences.reset(uid.orEmpty())
        viewModel.repository.apiClient.setPremiumAccount(uid.orEmpty(), false)
        if (uid == null) return
        // Re-check premium every minute; a missing or unparsable expiry counts as expired.
        while (true) {
            // Any failure in refreshPremium is swallowed, so the loop keeps running and reuses the
            // last known status.
            runCatching { viewModel.refreshPremium() }
            val until = viewModel._premium.value.until
            val expired = until?.let { runCatching { Instant.parse(it).toEpochMilli() <= System.currentTimeMillis() }.getOrDefault(true) } ?: true
            if (expired) {
                // Only ever clears the flag; a future expiry leaves it as it was.
                AppearancePreferences.premium = false
            }
            delay(60_000L)
        }
    }
}
