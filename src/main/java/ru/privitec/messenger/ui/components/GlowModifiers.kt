package ru.privitec.messenger.ui.components

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ru.privitec.messenger.ui.theme.neonYellow

// Currently a no-op: returns the modifier unchanged.
fun Modifier.neonGlow(
    color: Color = neonYellow,
    glowRadius: Dp = 0.dp,
    borderRadius: Dp = 0.dp,
    borderWidth: Dp = 0.dp,
    alpha: Float = 0f,
    glowColor: Color = color,
    blurRadius: Dp = glowRadius,
    cornerRadius: Dp = borderRadius,
): Modifier = this

// Currently a no-op: returns the modifier unchanged.
fun Modifier.circularNeonGlow(
    color: Color = neonYellow,
    glowRadius: Dp = 0.dp,
    alpha: Float = 0f,
): Modifier = this
