/*
 * Wraps content in a dark Material 3 theme built from the app palette and makes the system bars
 * black with light icons. Window changes run in a SideEffect after each composition, and text is
 * resized by replacing LocalDensity with one whose font scale is multiplied by the stored text
 * scale.
 */
package ru.privitec.messenger.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Density
import androidx.core.view.WindowCompat

@Composable
fun PrivitecTheme(content: @Composable () -> Unit) {
    val colorScheme = darkColorScheme(
        primary = NeonYellow,
        onPrimary = OledBlack,
        primaryContainer = DarkCard,
        onPrimaryContainer = NeonYellow,
        secondary = ElectricYellow,
        onSecondary = OledBlack,
        background = OledBlack,
        onBackground = TextWhite,
        surface = OledBlack,
        onSurface = TextWhite,
        surfaceVariant = DarkCard,
        onSurfaceVariant = TextGray
    )

    val view = LocalView.current
    // Preview rendering has no real Activity window, so the window changes are skipped there.
    if (!view.isInEditMode) {
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                window.statusBarColor = OledBlack.toArgb()
                window.navigationBarColor = OledBlack.toArgb()
                // Setting light appearance to false gives light bar icons, which stay readable on
                // the black bars.
                WindowCompat.getInsetsController(window, view).apply {
                    isAppearanceLightStatusBars = false
                    isAppearanceLightNavigationBars = false
                }
            }
        }
    }

    val baseDensity = LocalDensity.current
    // User text scale preference, clamped to a sane range and applied on top of the system font scale
    val textScale = AppearancePreferences.number("text_scale", 1f).coerceIn(0.85f, 1.25f)
    // Example: a system font scale of 1.1 with a stored scale of 2.0 clamps to 1.25, giving 1.375;
    // only fontScale changes, so dp sizes stay the same.
    CompositionLocalProvider(
        LocalDensity provides Density(
            density = baseDensity.density,
            fontScale = baseDensity.fontScale * textScale
        )
    ) {
        MaterialTheme(
            colorScheme = colorScheme,
            content = content
        )
    }
}
