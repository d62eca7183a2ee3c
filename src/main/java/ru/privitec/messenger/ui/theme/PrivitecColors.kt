/*
 * Groups existing theme colours under one object; each property is a getter, so values follow the
 * current palette.
 */
package ru.privitec.messenger.ui.theme

object PrivitecColors {
    val background get() = oledBlack
    val surface get() = darkSurface
    val neonYellow get() = ru.privitec.messenger.ui.theme.neonYellow
    val textWhite get() = ru.privitec.messenger.ui.theme.textWhite
    val textMuted get() = textGray
    val onlineGreen get() = ru.privitec.messenger.ui.theme.onlineGreen
}
