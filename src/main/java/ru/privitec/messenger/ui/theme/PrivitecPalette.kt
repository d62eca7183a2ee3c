/*
 * Holds the chosen base palette, darkness and pure-black flag as Compose state, and derives the
 * live accent and background from them. A premium theme from AppearancePreferences overrides the
 * base colours whenever one is set. set, called from AppearancePreferences.init with stored
 * values, clamps its inputs so later reads stay in range.
 */
package ru.privitec.messenger.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

object PrivitecPalette {
    val themes = listOf(
        PrivitecColorTheme("Янтарь", Color(0xFFF4D66D), Color(0xFF111116)),
        PrivitecColorTheme("Океан", Color(0xFF67D5F3), Color(0xFF0C1218)),
        PrivitecColorTheme("Лаванда", Color(0xFFC6A8FF), Color(0xFF14111B)),
        PrivitecColorTheme("Роза", Color(0xFFFF91B5), Color(0xFF191016)),
        PrivitecColorTheme("Мята", Color(0xFF74E2BD), Color(0xFF0E1614)),
        PrivitecColorTheme("Сапфир", Color(0xFF779BFF), Color(0xFF0D111B)),
        PrivitecColorTheme("Коралл", Color(0xFFFF967D), Color(0xFF19120F)),
        PrivitecColorTheme("Лайм", Color(0xFFB5E66C), Color(0xFF12160D)),
        PrivitecColorTheme("Лёд", Color(0xFFA9EAF0), Color(0xFF101619)),
        PrivitecColorTheme("Фуксия", Color(0xFFEF8CDE), Color(0xFF18101A)),
        PrivitecColorTheme("Море", Color(0xFF59D0C7), Color(0xFF0C1517)),
        PrivitecColorTheme("Индиго", Color(0xFFA9A7FF), Color(0xFF10101A)),
        PrivitecColorTheme("Мандарин", Color(0xFFFFB45E), Color(0xFF19130E)),
        PrivitecColorTheme("Вишня", Color(0xFFFF8291), Color(0xFF190F13)),
        PrivitecColorTheme("Серебро", Color(0xFFD0D7E2), Color(0xFF12151A)),
        PrivitecColorTheme("PRIVITEC", Color(0xFFFFE600), Color(0xFF111116)),
    )
    /**
     * The private setter means only set changes the index, and set clamps it; the getters still
     * coerce it before indexing.
     */
    var selectedIndex by mutableIntStateOf(0)
        private set
    var backgroundDarkness by mutableFloatStateOf(0.38f)
        private set
    var pureBlack by mutableStateOf(false)
        private set
    val accent: Color get() = AppearancePreferences.theme?.accent ?: themes[selectedIndex.coerceIn(themes.indices)].accent
    val background: Color get() {
        if (pureBlack) return Color.Black
        val base = AppearancePreferences.theme?.background ?: themes[selectedIndex.coerceIn(themes.indices)].background
        // The factor maps darkness 0..1 onto 1.30..0.55. The default 0.38 gives .55 + .62 × .75 =
        // 1.015, close to the base colour, while darkness 1 scales every channel to 55%.
        val factor = .55f + (1f - backgroundDarkness.coerceIn(0f, 1f)) * .75f
        // Each channel is capped at 1 because a factor above 1 could push it past full intensity;
        // alpha is forced opaque.
        return Color((base.red * factor).coerceAtMost(1f), (base.green * factor).coerceAtMost(1f), (base.blue * factor).coerceAtMost(1f), 1f)
    }
    /**
     * black defaults to the current pureBlack, so theme and darkness can change without resetting
     * it. Out-of-range input is clamped, for example index 20 becomes 15 and darkness -0.2 becomes
     * 0.
     */
    fun set(index:Int, darkness:Float, black:Boolean=pureBlack) { selectedIndex=index.coerceIn(themes.indices); backgroundDarkness=darkness.coerceIn(0f,1f); pureBlack=black }
}
