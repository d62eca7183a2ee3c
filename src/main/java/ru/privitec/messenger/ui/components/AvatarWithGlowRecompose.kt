/*
 * Holds one fixed set of avatar arguments and forwards all of them unchanged to AvatarWithGlow
 * when invoked as a composable, so a caller can store the call and repeat it.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Every property is immutable, so changing any input means building a new instance.
 */
class AvatarWithGlowRecompose(
    private val displayName: String,
    private val colorHex: String,
    private val size: Float,
    private val fontSize: Float,
    private val isOwnProfile: Boolean,
    private val isOnline: Boolean,
    private val isPremium: Boolean,
    private val glowColor: String,
    private val onClick: () -> Unit,
    private val modifier: Modifier,
    private val isSpeaking: Boolean,
    private val imageUrl: String?,
) {
    // Повторный вызов AvatarWithGlow с теми же аргументами при рекомпозиции
    @Composable
    operator fun invoke() {
        // Arguments are passed by name, so reordering AvatarWithGlow's parameters cannot swap
        // same-typed values such as colorHex and glowColor or size and fontSize.
        AvatarWithGlow(
            displayName = displayName,
            colorHex = colorHex,
            size = size,
            fontSize = fontSize,
            isOwnProfile = isOwnProfile,
            isOnline = isOnline,
            isPremium = isPremium,
            glowColor = glowColor,
            onClick = onClick,
            modifier = modifier,
            isSpeaking = isSpeaking,
            imageUrl = imageUrl,
        )
    }

}
