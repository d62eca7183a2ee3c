package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState

/**
 * Stores the chosen index unchecked. The state updates before the asynchronous preference write.
 */
private class PaletteThemeSelection(
    private val index: Int,
    private val prefs: SharedPreferences,
    private val selectedTheme: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedTheme.intValue = index
        prefs.edit().putInt("palette_theme", index).apply()
    }
}
