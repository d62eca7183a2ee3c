/*
 * Shows a clear button only while the shared query has non-blank text; tapping it empties the
 * query, which also hides the button.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ForwardSearchClearButton(forwardSearchQuery: MutableState<String>) {
    if (forwardSearchQuery.value.isNotBlank()) {
        IconButton(onClick = { forwardSearchQuery.value = "" }) {
            ClearSearchIcon()
        }
    }
}
