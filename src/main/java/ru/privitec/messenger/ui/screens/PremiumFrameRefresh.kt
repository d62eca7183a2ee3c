/*
 * Sets or clears a user's premium frame through the client, then reloads screen state through
 * refresh.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.premium.PremiumClient
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

internal suspend fun premiumFrameRefresh(
  client: PremiumClient,
  uid: String,
  enabled: Boolean,
  model: MessengerViewModel,
  requiresLogin: MutableState<Boolean>,
  error: MutableState<String?>,
) {
  try {
    client.frame(uid, if (enabled) "diamond" else "none")
    refresh(model, requiresLogin, error)
  } catch (e: Exception) {
    // If the frame call fails, refresh is skipped. An exception without a message sets error to
    // null.
    error.value = e.message
  }
}
