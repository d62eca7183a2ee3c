/*
 * Asks the server to email a code for the current auth flow, passes the response to accept, then
 * shows the server's notice.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.viewmodel.MessengerViewModel

internal suspend fun requestEmailCode(
    api: SecureAuthClient,
    flow: MutableState<JSONObject>,
    viewModel: MessengerViewModel,
    onAuthSuccess: () -> Unit,
    accepted: MutableState<Boolean>,
    password: MutableState<String>,
    cloud: MutableState<String>,
    confirm: MutableState<String>,
    cloudConfirm: MutableState<String>,
    error: MutableState<String?>,
    emailSentNotice: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // Manufacturer and model, joined by one space, form the device label added to the payload
        // built from flow.
        val payload = authPayload(flow).put("device", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL)
        val resp = api.call("device/request-email", payload)
        accept(
            viewModel,
            onAuthSuccess,
            flow,
            accepted,
            password,
            cloud,
            confirm,
            cloudConfirm,
            error,
            resp
        )
        // Reached only if accept returns normally; the fixed text is used when the response has no
        // message field.
        setEmailSentNotice(emailSentNotice, resp.optString("message", "Код успешно отправлен на вашу почту!"))
    } catch (err: Exception) {
        // A null exception message falls back to a fixed failure text.
        setError(error, err.message ?: "Не удалось отправить код на почту")
    } finally {
        // Clears busy on success and failure alike.
        setBusy(busy, false)
    }
}
