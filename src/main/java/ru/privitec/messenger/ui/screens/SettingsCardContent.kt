/*
 * Builds the appearance section of the settings screen as a composable, covering the AMOLED black
 * switch, theme swatches, a background darkness slider and a palette info row. The class receives
 * SharedPreferences and three Compose state holders from its caller. Each control writes to that
 * shared state, persists the new value to prefs and pushes the current theme index, darkness and,
 * for the switch, the black flag into PrivitecPalette.
 */
package ru.privitec.messenger.ui.screens

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.PrivitecPalette
import ru.privitec.messenger.ui.theme.NeonYellow
import ru.privitec.messenger.ui.theme.TextWhite

/**
 * The state holders belong to the caller, so writes made here recompose every other composable
 * that reads the same objects, and the caller must have loaded them from prefs beforehand.
 */
internal class SettingsCardContent(
    private val prefs: SharedPreferences,
    private val context: Context,
    private val oledPureBlack: MutableState<Boolean>,
    private val selectedTheme: MutableIntState,
    private val backgroundDarkness: MutableFloatState,
) {
    /**
     * The invoke operator lets an instance be called like a composable function. It emits the
     * three sections in a fixed order, with a divider between each.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Theme section
        SettingsSwitchRow(
            "Чёрный фон AMOLED",
            "Отключи, чтобы вернуть выбранный мягкий оттенок фона",
            Icons.Default.DarkMode,
            oledPureBlack.value,
            { checked ->
                oledPureBlack.value = checked
                // apply() queues the write asynchronously and does not wait for it to finish. The
                // palette is then rebuilt from the current theme index and darkness plus the new
                // flag, so the colours change at once and do not wait for a reload from prefs.
                prefs.edit().putBoolean("oled_pure_black", checked).apply()
                PrivitecPalette.set(selectedTheme.intValue, backgroundDarkness.floatValue, checked)
            }
        )
        SettingsDivider()

        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
            // The header shows the number of available themes, so a list of 12 palettes renders as
            // "Цветовая тема · 12".
            Text(
                "Цветовая тема · ${PrivitecPalette.themes.size}",
                color = TextWhite,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.height(10.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One swatch per palette entry, addressed by its index in PrivitecPalette.themes.
                items(PrivitecPalette.themes.size) { index ->
                    ThemeSwatch(PrivitecPalette.themes, index, prefs, selectedTheme)
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Темнота фона",
                    Modifier.weight(1f),
                    color = TextWhite,
                    fontSize = 13.sp
                )
                // The darkness value is scaled to a percentage and truncated rather than rounded,
                // so 0.375 becomes 37.5 and is shown as "37%".
                Text(
                    "${(backgroundDarkness.floatValue * 100).toInt()}%",
                    color = NeonYellow,
                    fontSize = 12.sp
                )
            }
            // Dragging only updates the in-memory state. The value is saved to prefs and applied to
            // the palette once, when the drag ends, rather than on every move.
            Slider(
                value = backgroundDarkness.floatValue,
                onValueChange = { value -> backgroundDarkness.floatValue = value },
                valueRange = 0f..1f,
                onValueChangeFinished = {
                    prefs.edit().putFloat("background_darkness", backgroundDarkness.floatValue).apply()
                    PrivitecPalette.set(selectedTheme.intValue, backgroundDarkness.floatValue)
                },
                colors = SliderDefaults.colors(
                    thumbColor = NeonYellow,
                    activeTrackColor = NeonYellow
                )
            )
        }

        SettingsDivider()

        // Tapping this row only shows a short toast through the stored context. It changes no
        // state and no prefs.
        SettingsActionRow(
            "Неоновый стиль PRIVITEC",
            "Акцентный цвет Neon Yellow (#FFE600) со свечением",
            Icons.Default.Palette,
            onClick = {
                Toast.makeText(context, "Фирменная палитра PRIVITEC активна ⚡", Toast.LENGTH_SHORT).show()
            }
        )
    }
}
