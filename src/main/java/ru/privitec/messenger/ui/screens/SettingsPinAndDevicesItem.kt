/*
 * Builds the security card of settings: a PIN switch, a biometric switch shown only while a PIN is
 * set, and a devices and sessions row. The switch positions come from the State values passed in.
 * The handlers call PrivitecSecurityManager or raise dialog flags rather than writing those
 * states, so the rows change only when their supplier updates them.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Password
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.privitec.messenger.data.security.PrivitecSecurityManager

internal class SettingsPinAndDevicesItem(
    private val context: Context,
    private val onOpenDevices: (() -> Unit)?,
    private val isPinSet: State<Boolean>,
    private val showSetupPinDialog: MutableState<Boolean>,
    private val isBiometricEnabled: State<Boolean>,
    private val showSessionsDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard {
            SettingsSwitchRow(
                title = "PIN-код для входа",
                subtitle = if (isPinSet.value) "PIN-код включен и защищает вход" else "Защитить мессенджер 4-значным PIN-кодом",
                icon = Icons.Default.Password,
                checked = isPinSet.value,
                onCheckedChange = { isChecked ->
                    if (isChecked) {
                        // Turning the switch on stores nothing here; it only opens the setup
                        // dialog, so the switch stays off until isPinSet becomes true.
                        showSetupPinDialog.value = true
                    } else {
                        // Turning it off removes the PIN at once, with no confirmation, then shows
                        // a short toast through the passed context.
                        PrivitecSecurityManager.removePin()
                        Toast.makeText(context, "PIN-код отключен", Toast.LENGTH_SHORT).show()
                    }
                }
            )
            // Without a PIN the biometric row is hidden, but hiding it leaves the stored biometric
            // setting unchanged.
            if (isPinSet.value) {
                SettingsDivider()
                SettingsSwitchRow(
                    title = "Разблокировка по отпечатку (биометрия)",
                    subtitle = "Быстрый вход по сканеру отпечатка пальца",
                    icon = Icons.Default.Fingerprint,
                    checked = isBiometricEnabled.value,
                    onCheckedChange = { isEnabled -> PrivitecSecurityManager.setBiometricEnabled(isEnabled) }
                )
            }
            // Uses the caller's devices callback when one is given; when it is null, the tap opens
            // the sessions dialog instead.
            SettingsDivider(); SettingsActionRow("Устройства и активные сессии", "Полноэкранное управление устройствами и завершение сессий", Icons.Default.Devices) {
                // Без отдельного экрана устройств показываем диалог сессий
                if (onOpenDevices != null) onOpenDevices() else showSessionsDialog.value = true
            }
        }
    }
}
