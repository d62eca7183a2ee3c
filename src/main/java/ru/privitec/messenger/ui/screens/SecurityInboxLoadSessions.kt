/*
 * Fetches the user's sessions via the "sessions" call and stores the "items" array in Compose
 * state, or the exception's message on failure.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import ru.privitec.messenger.data.network.SecureAuthClient

internal suspend fun loadSessions(
    client: SecureAuthClient,
    userId: String,
    devices: MutableState<JSONArray?>,
    error: MutableState<String?>,
    managing: MutableState<Boolean>
) {
    runCatching {
        val result = client.call("sessions", null, userId)
        devices.value = result.getJSONArray("items")
    }.onFailure { error.value = it.message }
    // Cleared on success and failure alike.
    managing.value = false
}
