package ru.privitec.messenger.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Holds one end-call icon lambda, built once when the object loads and shared by every use instead
 * of being recreated on each recomposition.
 */
object `ComposableSingletons$ActiveCallDialogKt` {
    /**
     Compose содержимое (композиция) вызова лямбды.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1 = composableLambdaInstance(
        key = -643086416,
        tracked = false,
        block = @Composable {
            // The description string is the label accessibility services read for this icon.
            Icon(
                Icons.Default.CallEnd,
                "Завершить звонок",
                modifier = Modifier.size(36.dp),
                tint = Color.White
            )
        }
    ) as (Composer, Int) -> Unit
}
