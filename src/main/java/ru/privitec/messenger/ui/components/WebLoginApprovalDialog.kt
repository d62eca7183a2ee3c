/*
 * Shows a dialog where the given account confirms or refuses a browser sign-in request named by
 * the link's requestId and challenge parameters. When the link or account changes, it fetches a
 * preview and shows the domain, the browser and a large code to compare with the site. Approving
 * sends the same payload with approve=true and switches to a done state. Refusing sends
 * approve=false and closes the dialog.
 */
package ru.privitec.messenger.ui.components

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.privitec.messenger.data.network.AccountSessionRequired
import ru.privitec.messenger.data.network.SecureAuthClient

/**
 * Approves or rejects a web-login request for a specific account.
 */
@Composable
fun WebLoginApprovalDialog(
    uri: Uri,
    userId: String,
    accountName: String,
    onDismiss: () -> Unit,
    onNeedLogin: () -> Unit
) {
    val context = LocalContext.current
    val client = remember(context) { SecureAuthClient(context) }
    val scope = rememberCoroutineScope()
    // These keys clear the preview and error when the link or account changes, so a new request
    // never shows the old code; busy has no key and is kept.
    var info by remember(uri, userId) { mutableStateOf<JSONObject?>(null) }
    var error by remember(uri, userId) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var needLogin by remember(userId) { mutableStateOf(false) }
    var done by remember(uri) { mutableStateOf(false) }

    // Built fresh on each call; org.json drops a key whose value is null, so a missing parameter
    // is left out of the request.
    fun payload(): JSONObject =
        JSONObject().put("requestId", uri.getQueryParameter("requestId")).put("challenge", uri.getQueryParameter("challenge"))

    // While busy, both buttons are disabled and outside taps cannot dismiss. A failed call shows
    // its message and leaves the dialog open.
    fun approve(value: Boolean) {
        scope.launch {
            busy = true
            try {
                client.call("web/approve", payload().put("approve", value), userId)
                if (value) done = true else onDismiss()
            } catch (e: Exception) {
                error = e.message
            } finally {
                busy = false
            }
        }
    }

    // AccountSessionRequired must be caught before Exception, or the button for going to the
    // browser would never appear.
    LaunchedEffect(uri, userId) {
        try {
            info = client.call("web/preview", payload(), userId)
        } catch (e: AccountSessionRequired) {
            needLogin = true
            error = e.message
        } catch (e: Exception) {
            error = e.message
        }
    }

    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        title = { Text(if (done) "Вход подтверждён" else "Вход на сайт Privitec") },
        text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (done) Text("Вернитесь в браузер. Сайт откроет ваш аккаунт.")
            else {
            Text("Аккаунт: $accountName")
            info?.let {
                Text(it.optString("domain"))
                Text(it.optString("browser"))
                Text(it.optString("code"), fontSize = 32.sp)
                Text("Сравните этот код с кодом на сайте. Подтверждайте только свой запрос входа.")
            }
            // The spinner shows only while neither a preview nor an error has arrived.
            if (info == null && error == null) CircularProgressIndicator()
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        } } },
        confirmButton = {
            if (done) TextButton(onDismiss) { Text("ОК") }
            else if (needLogin) TextButton(onNeedLogin) { Text("В браузер") }
            else TextButton(enabled = info?.optString("status") == "pending" && !busy, onClick = { approve(true) }) {
                if (busy) CircularProgressIndicator(strokeWidth = 2.dp) else Text("Подтвердить вход")
        } },
        dismissButton = { if (!done) TextButton(enabled = !busy, onClick = { if (info != null) approve(false) else onDismiss() }) { Text("Отмена") } }
    )
}
