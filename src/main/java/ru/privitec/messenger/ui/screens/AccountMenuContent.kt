package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import ru.privitec.messenger.data.local.UserEntity

/**
 * Content lambda for account picker dropdown menu
 */
@Composable
fun ColumnScope.AccountMenuContent(
    allAccounts: List<UserEntity>,
    onSwitchAccount: (String) -> Unit,
    context: Context,
    currentUser: UserEntity?,
    showAccountPickerDropdown: MutableState<Boolean>,
) {
    // Every account gets an item, including the current one. Clicking it always switches, closes
    // the dropdown and shows a toast, even when that account is already active.
    allAccounts.forEach { acc ->
        val onClick: () -> Unit = {
            onSwitchAccount(acc.id)
            showAccountPickerDropdown.value = false
            Toast.makeText(context, "Переключено на ${acc.name}", Toast.LENGTH_SHORT).show()
        }

        DropdownMenuItem(
            text = { AccountItemText(acc, currentUser) },
            onClick = onClick
        )
    }
}
