/*
 * Draws one settings row that toggles whether a group is closed, with a two-line label on the left
 * and a switch on the right. Both are bound to the same caller-owned MutableState<Boolean>.
 * Flipping the switch writes that state directly, and the labels recompose to match.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

@Composable
fun EditClosedRow(editClosed: MutableState<Boolean>) {
    Row(
        modifier            = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment   = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width the switch leaves, so a long hint wraps
        // instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            // Reading editClosed.value here subscribes both texts to the state, so their wording
            // changes whenever the switch flips.
            Text(
                if (editClosed.value) "🔒 Закрытая группа" else "🌐 Открытая группа",
                color      = textWhite,
                fontSize   = 15.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(Modifier.height(4.dp))
            Text(
                if (editClosed.value) "Вход только по заявкам (одобряет админ)"
                else "Любой может вступить сразу по ссылке",
                color    = textGray,
                fontSize = 12.sp
            )
        }
        Switch(
            checked         = editClosed.value,
            onCheckedChange = { editClosed.value = it },
            colors          = SwitchDefaults.colors(
                checkedThumbColor  = Color.Black,
                checkedTrackColor  = neonYellow,
                uncheckedThumbColor= Color.Gray,
                uncheckedTrackColor= Color(0xFF333333)
            )
        )
    }
}
