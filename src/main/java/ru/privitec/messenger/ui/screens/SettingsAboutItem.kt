/*
 * Renders one settings card with two tappable rows, one passing the tap straight to the caller's
 * update-check callback and one opening the about dialog. The dialog is opened by writing to a
 * MutableState the caller passes in, so whoever reads that state shows the dialog.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.ui.theme.NeonYellow

internal class SettingsAboutItem(
    private val currentVersionName: String,
    private val onCheckForUpdates: () -> Unit,
    private val showAboutDialog: MutableState<Boolean>
) {
    /**
     * As an extension on LazyItemScope, this can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun LazyItemScope.Content() {
        SettingsCard {
            SettingsActionRow(
                title = "Проверить обновления PRIVITEC",
                subtitle = "Текущая версия $currentVersionName • Нажмите для проверки",
                icon = Icons.Default.SystemUpdate,
                iconTint = NeonYellow,
                onClick = onCheckForUpdates
            )
            SettingsDivider()
            // This row only ever sets the flag to true; closing the dialog and resetting the flag
            // are left to whoever reads showAboutDialog.
            SettingsActionRow(
                title = "О приложении PRIVITEC",
                subtitle = "Информация о разработчиках, версиях и защите данных",
                icon = Icons.Default.Info,
                onClick = { showAboutDialog.value = true }
            )
        }
    }
}
