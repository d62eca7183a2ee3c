/*
 * Top-level colours shared by the screens. The accent and background entries are getters over
 * PrivitecPalette, so each read reflects the current palette and premium theme, and Compose
 * recomposes when that state changes. Text, status and badge colours are fixed constants. The
 * capitalised aliases carry @get:JvmName because their default JVM getters, such as getOledBlack,
 * would clash with those of the lowercase names.
 */
package ru.privitec.messenger.ui.theme

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

val oledBlack: Color get() = PrivitecPalette.background
val neonYellow: Color get() = PrivitecPalette.accent
val electricYellow: Color get() = PrivitecPalette.accent.copy(alpha = 0.92f)
val neonYellowGlow: Color get() = PrivitecPalette.accent.copy(alpha = 0.50f)
val neonYellowSoft: Color get() = PrivitecPalette.accent.copy(alpha = 0.20f)
val neonYellowFaint: Color get() = PrivitecPalette.accent.copy(alpha = 0.10f)
val darkSurface: Color get() = oledBlack
/**
 * The 0.88 alpha over the palette background lets content behind a card show through slightly.
 */
val darkCard: Color get() = oledBlack.copy(alpha = 0.88f)

/**
 * The capitalised names that the screens import; each reads the palette getter above.
 */
@get:JvmName("oledBlackValue")
val OledBlack: Color get() = oledBlack
@get:JvmName("neonYellowValue")
val NeonYellow: Color get() = neonYellow
@get:JvmName("electricYellowValue")
val ElectricYellow: Color get() = electricYellow
@get:JvmName("darkCardValue")
val DarkCard: Color get() = darkCard
val GlassDeep: Color get() = darkCard
/**
 * A new Brush is built on every read, running from the current accent to its 0.92-alpha variant.
 */
val NeonGradient: Brush get() = Brush.horizontalGradient(listOf(neonYellow, electricYellow))

val cyberLime = Color(0xFFC6FF00)
val electricCyan = Color(0xFF00E5FF)
val textSecondary: Color get() = textGray

@get:JvmName("textWhiteValue")
val TextWhite = Color(0xFFFFFFFF)
val textWhite: Color get() = TextWhite

@get:JvmName("textGrayValue")
val TextGray = Color(0xFF9E9E9E)
val textGray: Color get() = TextGray

@get:JvmName("textDarkGrayValue")
val TextDarkGray = Color(0xFF4A4A4A)
val textDarkGray: Color get() = TextDarkGray

@get:JvmName("onlineGreenValue")
val OnlineGreen = Color(0xFF00E676)
val onlineGreen: Color get() = OnlineGreen

private val UnreadBadgeYellow = Color(0xFFFFE600)
val unreadBadgeYellow: Color get() = UnreadBadgeYellow

private val UnreadBadgeText = Color(0xFF000000)
val unreadBadgeText: Color get() = UnreadBadgeText
