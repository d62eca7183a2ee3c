/*
 * Builds the account picker's dropdown items, one per stored account, in list order. Tapping an
 * item passes the account id to onSwitchAccount, closes the menu through the shared
 * showAccountPickerDropdown state, and shows a short toast with the account name. The item whose
 * id matches currentUser is drawn bold in the accent colour.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.theme.neonYellow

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
    // An empty account list renders no items, leaving the menu blank.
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

/** Имя аккаунта; текущий выделен акцентом. */
@Composable
private fun AccountItemText(acc: UserEntity, currentUser: UserEntity?) {
    // A null currentUser highlights no entry, because a String id never equals null.
    val isCurrent = acc.id == currentUser?.id
    Text(acc.name, color = if (isCurrent) neonYellow else Color.Unspecified, fontWeight = if (isCurrent) FontWeight.Bold else null)
}
