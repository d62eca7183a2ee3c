/*
 * Asks the server to start an email-confirmed revocation for the item with the given id, then
 * fills the caller's Compose state so a code-entry step can follow. On any thrown error it records
 * the message instead.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient

suspend fun revokeEmailRequest(
    client: SecureAuthClient,
    id: String,
    userId: String,
    dev: JSONObject,
    revokeFlowId: MutableState<String?>,
    infoMessage: MutableState<String?>,
    confirmationDevice: MutableState<JSONObject?>,
    actionBusy: MutableState<Boolean>,
    error: MutableState<String?>
) {
    try {
        val resp = client.call("sessions/revoke-email/request", JSONObject().put("id", id), userId)
        // getString throws if the response has no flowId, which sends control to the catch before
        // any other state is set.
        revokeFlowId.value = resp.getString("flowId")
        infoMessage.value  = resp.optString("message")
        confirmationDevice.value = dev
        // The busy flag is cleared on both the success and failure paths.
        actionBusy.value = false
    } catch (e: Throwable) { error.value = e.message; actionBusy.value = false }
}
