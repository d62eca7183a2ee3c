package ru.privitec.messenger.ui.screens

import android.content.SharedPreferences
import androidx.compose.runtime.MutableIntState
import ru.privitec.messenger.ui.theme.PrivitecPalette

/**
 * Stores the chosen index unchecked and applies it to the palette. The state updates before the
 * asynchronous preference write.
 */
internal class PaletteThemeSelection(
    private val index: Int,
    private val prefs: SharedPreferences,
    private val selectedTheme: MutableIntState
) : () -> Unit {
    override fun invoke() {
        selectedTheme.intValue = index
        prefs.edit().putInt("palette_theme", index).apply()
        PrivitecPalette.set(index, PrivitecPalette.backgroundDarkness)
    }
}
