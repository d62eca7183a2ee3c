/*
 * Renders one lazy-list row per device object in a JSON array. Each row shows the device name and,
 * for the current device, a label. Other devices get a button that launches a coroutine to call
 * revokeSession with the shared device and error states. The managing flag is set before that
 * launch and cleared after it, so every row built by this instance has its button disabled in the
 * meantime.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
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
import ru.privitec.messenger.data.network.SecureAuthClient
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextWhite

/**
 * The MutableState fields belong to the caller; rows write all three, and read managing to decide
 * whether buttons are enabled.
 */
internal class SecurityInboxDeviceItem(
    private val items: JSONArray,
    private val coroutineScope: CoroutineScope,
    private val api: SecureAuthClient,
    private val userId: String,
    private val managing: MutableState<Boolean>,
    private val devices: MutableState<JSONArray?>,
    private val error: MutableState<String?>,
) {
    /**
     * Indexes into items directly, so the list's item count must not exceed items.length(), or
     * getJSONObject throws.
     */
    val content: @Composable LazyItemScope.(Int) -> Unit = { index ->
        val device = items.getJSONObject(index)
        val isCurr = device.optBoolean("current")
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFF222222), RoundedCornerShape(12.dp)).padding(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the name column take whatever width the button leaves.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    device.optString("device", "Android"),
                    color = TextWhite,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // A missing "current" field reads as false, so that device gets no label and is
                // offered the button below.
                if (isCurr) {
                    Text(
                        "\u042d\u0442\u043e \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u043e",
                        color = NeonYellow,
                        fontSize = 10.sp
                    )
                }
            }
            // Only devices other than the current one can be managed from here.
            if (isCurr.not()) {
                // Setting managing before the launch disables the button at once, so repeated taps
                // cannot start overlapping calls.
                TextButton(
                    onClick = {
                        managing.value = true
                        coroutineScope.launch {
                            // Exceptions are caught here so the coroutine still reaches the reset
                            // of managing below.
                            try {
                                // The reloaded array replaces the whole list, so rows re-render
                                // from the response rather than this row being dropped locally.
                                revokeSession(api, device, userId, devices, error, managing)
                            } catch (e: Exception) {
                                // A null message becomes an empty string, so error is still set to
                                // a non-null value.
                                error.value = e.message.orEmpty()
                            }
                            // Reached after both the success path and the catch path, which
                            // re-enables the buttons.
                            managing.value = false
                        }
                    },
                    enabled = managing.value.not()
                ) {
                    Text("Отключить")
                }
            }
        }
    }
}
