/*
 * Renders the inside of an add-account button: a small yellow plus icon, a 6 dp gap and a bold
 * label, laid out by the caller's Row. The label reads allAccounts.value during composition, so
 * Compose recomposes it whenever that account list changes.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.data.local.UserEntity
import ru.privitec.messenger.ui.theme.NeonYellow

@OptIn(
    androidx.compose.material3.ExperimentalMaterial3Api::class,
    androidx.compose.foundation.layout.ExperimentalLayoutApi::class,
)
internal class AddAccountButtonContent(private val allAccounts: State<List<UserEntity>>) {

    @Composable
    operator fun invoke(rowScope: RowScope) {
        // A null contentDescription marks the icon as decorative, since the label beside it
        // already carries the meaning.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = NeonYellow,
        )
        Spacer(modifier = Modifier.width(6.dp))
        // An empty account list shows the create-or-sign-in wording; one or more stored accounts
        // switch it to the add-new-account wording.
        Text(
            if (allAccounts.value.isEmpty()) "Создать или войти в аккаунт" else "Добавить новый аккаунт",
            color = NeonYellow,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
