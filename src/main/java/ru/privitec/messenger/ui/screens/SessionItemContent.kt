/*
 * Renders one entry of a session list, read from a JSON array, as a bordered card showing the
 * device name and whether it is the current session. Sessions other than the current one get a
 * button that starts a revoke request in the caller's coroutine scope. The MutableState parameters
 * are owned by the caller and passed straight to revokeEmailRequest, so the busy flag, error, flow
 * id, info message and confirmation device are shared with it and with other rows given the same
 * holders.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textDarkGray
import ru.privitec.messenger.ui.theme.textWhite

@Composable
internal fun LazyItemScope.SessionItemContent(index: Int, items: JSONArray, scope: CoroutineScope, api: SecureAuthClient, userId: String, actionBusy: MutableState<Boolean>, error: MutableState<String?>, revokeFlowId: MutableState<String?>, infoMessage: MutableState<String?>, confirmationDevice: MutableState<JSONObject?>) {
    // getJSONObject throws if index is out of range or the element is not an object, so callers
    // must pass an index below items.length().
    val dev = items.getJSONObject(index)
    // optBoolean yields false when "current" is absent, so such a session counts as revocable and
    // gets the button.
    val isCurr = dev.optBoolean("current")
    val devName = dev.optString("device", "Неизвестное устройство")
    val id = dev.optString("id")
    // The current session gets a neonYellow tint and a half-opaque yellow border. Other sessions
    // get a faint white fill and border.
    Surface(shape = RoundedCornerShape(14.dp), color = if (isCurr) neonYellow.copy(alpha = 0.12f) else Color.White.copy(alpha = 0.05f), border = BorderStroke(1.dp, if (isCurr) neonYellow.copy(alpha = 0.5f) else Color.White.copy(alpha = 0.12f))) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all remaining width, which keeps the button pinned
            // to the end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = devName, color = textWhite, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Text(text = if (isCurr) "Это устройство (текущий сеанс)" else "Активен", color = if (isCurr) neonYellow else textDarkGray, fontSize = 11.sp)
            }
            // The current session cannot be revoked from here
            if (!isCurr) {
                // The busy flag is set and the old error cleared before the coroutine launches.
                // This disables the button on the next recomposition, so a second tap cannot start
                // a parallel request.
                TextButton(onClick = { actionBusy.value = true
                    error.value = null
                    scope.launch { revokeEmailRequest(api, id, userId, dev, revokeFlowId, infoMessage, confirmationDevice, actionBusy, error) } }, enabled = !actionBusy.value) {
                    Text(text = "Завершить")
                }
            }
        }
    }
}
