/*
 * Icon button that empties the shared search query and hides the soft keyboard in the same click.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
fun SearchClearButton(keyboard: SoftwareKeyboardController?,
    searchQuery: MutableState<String>
) {
    // With a null keyboard controller, only the query is cleared.
    IconButton(
        onClick = {
            searchQuery.value = ""
            keyboard?.hide()
        }
    ) {
        Icon(Icons.Default.Clear, contentDescription = null)
    }
}
