/*
 * Renders an 18 dp expand icon tinted neonYellow, labelled for screen readers as going full
 * screen.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInFull
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.neonYellow

internal class FullScreenIcon {
    @Composable
    operator fun invoke() {
        // The icon is purely visual because no click handling is attached here, so any tap
        // behaviour has to come from the caller.
        Icon(
            Icons.Default.OpenInFull,
            "На весь экран",
            Modifier.size(18.dp),
            neonYellow,
        )
    }
}
