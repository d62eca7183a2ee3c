/*
 * Draws one settings card inside a lazy list item, with a server row and an encryption switch,
 * both bound to state owned by the caller. The row only sets showNetworkDialog to true. The switch
 * updates e2eeEncryptionEnabled first, so the card recomposes, and then saves the value to
 * SharedPreferences.
 */
package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Lock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.network.PrivitecSocketService

class NetworkCardItem(
private val prefs: SharedPreferences,
private val showNetworkDialog: MutableState<Boolean>,
private val e2eeEncryptionEnabled: MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Item() {
        SettingsCard {
            SettingsActionRow(
                title = "Сервер сообщений и сокеты",
                subtitle = "${PrivitecSocketService.SERVER_URL} • Статус WSS: Подключено",
                icon = Icons.Default.Lan,
                onClick = { showNetworkDialog.value = true }
            )
            SettingsDivider()
            // Saved under "e2ee_encryption". apply() updates the in-memory preferences at once and
            // writes them to disk in the background.
            SettingsSwitchRow(
                title = "Сквозное E2EE шифрование",
                subtitle = "Шифрование диалогов по протоколу SHA-256 AES",
                icon = Icons.Default.Lock,
                checked = e2eeEncryptionEnabled.value,
                onCheckedChange = { e2eeEncryptionEnabled.value = it; prefs.edit().putBoolean("e2ee_encryption", it).apply() }
            )
        }
    }
}
