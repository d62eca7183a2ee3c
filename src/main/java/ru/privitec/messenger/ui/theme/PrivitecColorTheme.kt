/*
 * Named pair of accent and background colours used by both theme lists.
 */
package ru.privitec.messenger.ui.theme

import androidx.compose.ui.graphics.Color

data class PrivitecColorTheme(
    val name: String,
    val accent: Color,
    val background: Color
)
