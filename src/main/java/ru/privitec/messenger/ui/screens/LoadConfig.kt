/*
 * Calls the "config" endpoint and passes the result to setConfig; any failure's message is handed
 * to setError instead.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient

internal suspend fun loadConfig(api: SecureAuthClient, config: MutableState<JSONObject?>, error: MutableState<String?>) {
    runCatching { setConfig(config, api.call("config")) }.exceptionOrNull()?.let { setError(error, it.message) }
}
