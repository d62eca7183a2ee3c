/*
 * Renders a Cancel text button that sets the shared send-type dialog state to null through
 * setSendTypeDialogState without sending anything.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import ru.privitec.messenger.ui.theme.textGray

class SendTypeDialogCancelButton(
    private val state: MutableState<RealFileItem?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // remember with no keys keeps the first lambda, which captures the state passed at first
        // composition.
        TextButton(onClick = remember { { setSendTypeDialogState(state, null) } }
            , content = { Text("Отмена", color = textGray) }

        )
    }
}
