/*
 * Keeps appearance settings in a SharedPreferences store and a per-account premium style object,
 * and exposes them as values that Compose can observe. init must run first. It opens the store,
 * registers a listener that bumps a revision counter on every change, and pushes the stored
 * palette choice into PrivitecPalette. bool and number read that counter, so composables that call
 * them re-read after any put. Before init they return the fallback, while put would throw because
 * prefs is still unset. The colour getters read premium and style, which reset clears for a new
 * account.
 */
package ru.privitec.messenger.ui.theme

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color as AndroidColor
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import org.json.JSONObject

object AppearancePreferences {
  private lateinit var prefs: SharedPreferences
  /**
   * Only bool and number read this counter, and each change listener call increments it, which
   * invalidates every composition that did such a read.
   */
  private var revision by mutableIntStateOf(0)
  /**
   * Kept in a field because SharedPreferences holds registered listeners weakly, so a lambda
   * passed inline at registration could be garbage-collected and stop firing.
   */
  private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> revision++ }
  var premium by mutableStateOf(false)
  var account by mutableStateOf("")
  /**
   * Premium style keys read below are "theme", an index into premiumThemes, the colour strings
   * "nickname", "text" and "bubble", and the boolean "banner".
   */
  var style by mutableStateOf(JSONObject())
  val premiumThemes = listOf(
    PrivitecColorTheme("Кристально-фиолетовый", Color(0xFFD9B9FF), Color(0xFF241337)),
    PrivitecColorTheme("Северное сияние", Color(0xFF8FFFE1), Color(0xFF102D31)),
    PrivitecColorTheme("Розовый кварц", Color(0xFFFFB8DC), Color(0xFF341D30)),
    PrivitecColorTheme("Лунный сапфир", Color(0xFFAEC8FF), Color(0xFF172642)),
    PrivitecColorTheme("Золотой шёлк", Color(0xFFFFD991), Color(0xFF30251A)),
    PrivitecColorTheme("Ледяной алмаз", Color(0xFFBFF5FF), Color(0xFF1C303B)),
    PrivitecColorTheme("Вишнёвый бархат", Color(0xFFFFAFBD), Color(0xFF361826)),
    PrivitecColorTheme("Изумруд", Color(0xFFA3F3BB), Color(0xFF152E24)),
  )
  /**
   * Chip colour (ARGB) and its label.
   */
  val colors = listOf(0xFFD9B9FF.toInt() to "Фиалка", 0xFFBFF5FF.toInt() to "Лёд", 0xFFFFB8DC.toInt() to "Кварц", 0xFF8FFFE1.toInt() to "Сияние", 0xFFFFD991.toInt() to "Шёлк", 0xFFAEC8FF.toInt() to "Сапфир", 0xFFFFAFBD.toInt() to "Бархат", 0xFFFFFFFF.toInt() to "Белый")

  fun init(context: Context) {
    prefs = context.getSharedPreferences("privitec_settings_prefs", Context.MODE_PRIVATE)
    prefs.registerOnSharedPreferenceChangeListener(listener)
    // The palette chosen in the settings screen is restored before the first screen draws.
    PrivitecPalette.set(prefs.getInt("palette_theme", PrivitecPalette.selectedIndex), prefs.getFloat("background_darkness", PrivitecPalette.backgroundDarkness), prefs.getBoolean("oled_pure_black", PrivitecPalette.pureBlack))
  }

  fun bool(key: String, fallback: Boolean = true): Boolean {
    // read revision so callers observe preference changes
    revision
    return if (::prefs.isInitialized) prefs.getBoolean(key, fallback) else fallback
  }

  fun number(key: String, fallback: Float): Float {
    // read revision so callers observe preference changes
    revision
    return if (::prefs.isInitialized) prefs.getFloat(key, fallback) else fallback
  }

  fun put(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
  fun put(key: String, value: Float) { prefs.edit().putFloat(key, value).apply() }

  /**
   * A missing "theme" key gives -1, and any index outside premiumThemes also gives null through
   * getOrNull, so callers fall back to the base palette accent.
   */
  val theme: PrivitecColorTheme? get() = if (premium) premiumThemes.getOrNull(style.optInt("theme", -1)) else null
  /**
   * A missing key yields an empty string, which parseColor rejects by throwing; runCatching then
   * returns the fallback, as it does for any unparsable value.
   */
  fun color(key: String, fallback: Color): Color = if (premium) runCatching { Color(AndroidColor.parseColor(style.optString(key))) }.getOrDefault(fallback) else fallback
  val nickname: Color get() = color("nickname", neonYellow)
  val messageText: Color get() = color("text", textWhite)
  /**
   * The .13 alpha is applied after the colour is chosen, so even an opaque custom bubble colour is
   * drawn translucent.
   */
  val bubble: Color get() = color("bubble", theme?.accent ?: neonYellow).copy(alpha = .13f)
  /**
   * The banner chip shows brighter while the premium banner is on.
   */
  val banner: Color get() = (theme?.accent ?: neonYellow).copy(alpha = if (style.optBoolean("banner", false)) .45f else .15f)
  val paper: Color get() = Color.White.copy(alpha = .06f)
  fun themeLabel(theme: PrivitecColorTheme): String = theme.name
  fun themeColor(theme: PrivitecColorTheme): Color = theme.accent

  /**
   * Clearing style also drops the premium theme, so PrivitecPalette falls back to its own themes
   * until a new style is assigned.
   */
  fun reset(uid: String) { account = uid; premium = false; style = JSONObject() }
}
