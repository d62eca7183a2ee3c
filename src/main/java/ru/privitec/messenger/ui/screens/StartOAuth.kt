/*
 * Starts an OAuth login: posts the provider and device model to oauth/start, stores the response
 * as the flow, then opens its url with a view intent.
 */
package ru.privitec.messenger.ui.screens

import kotlin.coroutines.cancellation.CancellationException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.privitec.messenger.data.network.SecureAuthClient

internal suspend fun startOAuth(
    api: SecureAuthClient,
    provider: String,
    context: Context,
    flow: MutableState<JSONObject>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val request = JSONObject().put("provider", provider).put("device", Build.MODEL)
        val value = api.call("oauth/start", request)
        // Saved before the activity starts, so it is set even if startActivity throws.
        setFlow(flow, value)
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(value.getString("url"))))
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not reported through setError.
        throw e
    } catch (err: Exception) {
        setError(error, err.message)
    } finally {
        setBusy(busy, false)
    }
}
