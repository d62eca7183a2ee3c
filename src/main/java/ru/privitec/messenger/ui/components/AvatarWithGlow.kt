/*
 * Draws a round avatar with the name's first letter under an optional network picture, a shadow
 * and border ring when highlighted, and an online dot outside the clip. Each hex colour is parsed
 * by hexColor and has its own fallback when parsing fails.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import ru.privitec.messenger.ui.theme.AppearancePreferences
import ru.privitec.messenger.ui.theme.neonYellow
import ru.privitec.messenger.ui.theme.oledBlack
import ru.privitec.messenger.ui.theme.onlineGreen

/**
 * Round avatar: the picture, or the name's first letter on colorHex. A premium or speaking user
 * gets a glowing ring in glowColor; an online one a green dot while «Показывать индикаторы онлайн» is on.
 */
@Composable
fun AvatarWithGlow(
    displayName: String,
    colorHex: String = "#2A2A2E",
    size: Float = 48f,
    fontSize: Float = size * 0.4f,
    isOwnProfile: Boolean = false,
    isOnline: Boolean = false,
    isPremium: Boolean = false,
    glowColor: String = "",
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    isSpeaking: Boolean = false,
    imageUrl: String? = null,
) {
    // An unparseable glowColor falls back to neonYellow, so the ring always has a colour.
    val glow = hexColor(glowColor) ?: neonYellow
    // The ring also appears on the user's own profile, not only for premium or speaking users.
    val ring = isPremium || isSpeaking || isOwnProfile
    // Clickable only when a click is given, so a parent's own click (the profile's avatar) gets the tap
    Box(modifier.size(size.dp).then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)) {
        // Shadow comes before clip so it draws outside the circle, and border comes after
        // background so it sits on top. For size 48 the shadow is 6.dp and the border 2.dp; at
        // size 24 the border would be 1.dp and is raised to 1.5.dp.
        Box(
            Modifier
                .fillMaxSize()
                .then(if (ring) Modifier.shadow((size / 8).dp, CircleShape, ambientColor = glow, spotColor = glow) else Modifier)
                .clip(CircleShape)
                .background(hexColor(colorHex) ?: Color.DarkGray)
                .then(if (ring) Modifier.border((size / 24).coerceAtLeast(1.5f).dp, glow, CircleShape) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // The letter is composed first and the image over it, so the letter shows until a
            // picture paints. A blank name gives an empty string.
            Text(displayName.trim().take(1).uppercase(), color = Color.White, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
            if (!imageUrl.isNullOrBlank()) {
                AsyncImage(model = imageUrl, contentDescription = displayName, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
        }
        // The dot belongs to the outer box, so the inner clip does not cut it; at size 48 it is
        // 12.dp wide.
        if (isOnline && AppearancePreferences.bool("online_indicators")) {
            Box(
                Modifier.align(Alignment.BottomEnd).size((size / 4).dp)
                    .border(2.dp, oledBlack, CircleShape).clip(CircleShape).background(onlineGreen)
            )
        }
    }
}

/**
 * runCatching turns a parse exception into null, leaving the fallback to each caller.
 */
private fun hexColor(hex: String): Color? =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrNull()
