/*
 * Sends the emailed code for an active revoke flow, then clears that flow's state and reloads the
 * session list. Its inputs are the flow id and device saved by revokeEmailRequest. A failure
 * leaves the flow state in place and only sets the error.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient

suspend fun revokeEmailVerify(
    client: SecureAuthClient,
    userId: String,
    revokeFlowId: MutableState<String?>,
    emailCode: MutableState<String>,
    confirmationDevice: MutableState<JSONObject?>,
    infoMessage: MutableState<String?>,
    scope: CoroutineScope,
    actionBusy: MutableState<Boolean>,
    devices: MutableState<JSONArray?>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>
) {
    try {
        client.call(
            "sessions/revoke-email/verify",
            JSONObject()
                .put("flowId", revokeFlowId.value)
                .put("code", emailCode.value),
            userId
        )
        // These run only after the verify call returns without throwing, so a rejected code keeps
        // the flow id and the typed code for another try.
        confirmationDevice.value = null; revokeFlowId.value = null; emailCode.value = ""; infoMessage.value = null
        // The busy flag is handed to reloadSessions rather than cleared here, unlike in the catch
        // below.
        reloadSessions(scope, actionBusy, client, userId, devices, error, loading)
    } catch (e: Throwable) { error.value = e.message; actionBusy.value = false }
}
