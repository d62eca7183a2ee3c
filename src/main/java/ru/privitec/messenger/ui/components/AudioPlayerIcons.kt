/*
 * Supplies fixed icon content for the audio player as six lambdas, each drawing one Material icon
 * with a Russian content description, a size in dp and a theme tint. Each lambda is built once,
 * when the object is first used, and every caller shares it. Callers invoke it directly with a
 * Composer and an Int of change flags rather than as an ordinary @Composable call. Each lambda has
 * its own constant key so the composer can tell the groups apart.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Forward10
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.textDarkGray
import ru.privitec.messenger.ui.theme.textGray
import ru.privitec.messenger.ui.theme.textWhite

/**
 * The fields are internal, so only this module can reach them. The unchecked cast drops the
 * ComposableLambda type and its Any? return, leaving a plain two-argument function.
 */
object AudioPlayerIcons {
    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val expandIcon = composableLambdaInstance(
        key = -1461775005,
        tracked = false,
        block = @Composable {
            // Up arrow at 20 dp, the smallest icon here. It pairs with collapseIcon's yellow down
            // arrow at 24 dp, so expanding and collapsing look different.
            Icon(
                Icons.Default.KeyboardArrowUp,
                "Развернуть",
                modifier = Modifier.size(20.dp),
                tint = textWhite
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val closeIconIdle = composableLambdaInstance(
        key = -1403792732,
        tracked = false,
        block = @Composable {
            // Same icon and size as closeIcon, but a darker tint, so the two are not
            // interchangeable.
            Icon(
                Icons.Default.Close,
                "Закрыть",
                modifier = Modifier.size(18.dp),
                tint = textDarkGray
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val collapseIcon = composableLambdaInstance(
        key = 890066902,
        tracked = false,
        block = @Composable {
            // Down arrow at 24 dp, tinted neonYellow, the only icon here not tinted with a white
            // or gray text color.
            Icon(
                Icons.Default.KeyboardArrowDown,
                "Свернуть",
                modifier = Modifier.size(24.dp),
                tint = neonYellow
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val closeIcon = composableLambdaInstance(
        key = -1937822209,
        tracked = false,
        block = @Composable {
            // Close at 18 dp with a lighter tint. Its content description matches closeIconIdle,
            // so screen readers announce both the same way.
            Icon(
                Icons.Default.Close,
                "Закрыть",
                modifier = Modifier.size(18.dp),
                tint = textGray
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val replay10Icon = composableLambdaInstance(
        key = -273611362,
        tracked = false,
        block = @Composable {
            // Replay and forward are both 26 dp, the largest here, and both white; only the glyph
            // and description differ.
            Icon(
                Icons.Default.Replay10,
                "Назад на 10 сек",
                modifier = Modifier.size(26.dp),
                tint = textWhite
            )
        }
    ) as (Composer, Int) -> Unit

    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val forward10Icon = composableLambdaInstance(
        key = 839251335,
        tracked = false,
        block = @Composable {
            // The description names a 10-second step, matching the Forward10 glyph; the icon
            // itself only draws and performs no seeking.
            Icon(
                Icons.Default.Forward10,
                "Вперед на 10 сек",
                modifier = Modifier.size(26.dp),
                tint = textWhite
            )
        }
    ) as (Composer, Int) -> Unit
}
