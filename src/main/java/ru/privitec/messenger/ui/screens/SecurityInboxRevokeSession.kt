/*
 * Revokes one device's session by its "id", then refetches "sessions" so devices shows the updated
 * list.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONArray
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient

internal suspend fun revokeSession(
    client: SecureAuthClient,
    device: JSONObject,
    userId: String,
    devices: MutableState<JSONArray?>,
    error: MutableState<String?>,
    managing: MutableState<Boolean>
) {
    // A throw from either call or a missing JSON key skips the remaining steps and sets only
    // error, leaving devices unchanged.
    runCatching {
        client.call(
            "sessions/revoke",
            JSONObject().put("id", device.getString("id")),
            userId
        )
        // Reload the session list after revoking
        val result = client.call("sessions", null, userId)
        devices.value = result.getJSONArray("items")
    }.onFailure { error.value = it.message }
    managing.value = false
}
