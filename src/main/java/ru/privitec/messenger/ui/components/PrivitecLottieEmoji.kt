/*
 * Shows an emoji token as a looping Lottie animation, or as bouncing text when no animation asset
 * applies. After an optional type prefix is stripped, a value ending in ".json" is used as the
 * asset path and anything else goes through the registry lookup. Both branches draw into the same
 * centered box of the given size.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition

@Composable
fun PrivitecLottieEmoji(
    emojiOrLottie: String,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    fallbackFontSize: TextUnit = 28.sp
) {
    // Each prefix is removed at most once, in this order, before trimming, so "lottie: fire.json "
    // becomes "fire.json", while " emoji:x" keeps "emoji:x" because of its leading space.
    val clean = emojiOrLottie.removePrefix("emoji:").removePrefix("lottie:").trim()
    // A null result here is what selects the text fallback.
    val assetPath = if (clean.endsWith(".json")) clean else PrivitecLottieRegistry.getAssetForEmoji(clean)

    if (assetPath != null) {
        val composition by rememberLottieComposition(LottieCompositionSpec.Asset(assetPath))
        // Int.MAX_VALUE iterations keeps the animation looping while it stays composed.
        val progress by animateLottieCompositionAsState(composition, iterations = Int.MAX_VALUE)
        Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
            LottieAnimation(composition = composition, progress = { progress }, modifier = Modifier.fillMaxSize())
        }
    } else {
        // No Lottie asset: animate the plain emoji text instead
        val infiniteTransition = rememberInfiniteTransition(label = "expressiveEmojiAnim")
        // The tweens last 480, 420 and 400 ms, so scale, tilt and lift drift out of step instead
        // of moving as one.
        val scale by infiniteTransition.animateFloat(
            initialValue = 0.92f, targetValue = 1.18f,
            animationSpec = infiniteRepeatable(tween(480, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "scale"
        )
        val rotation by infiniteTransition.animateFloat(
            initialValue = -12f, targetValue = 12f,
            animationSpec = infiniteRepeatable(tween(420, easing = LinearEasing), RepeatMode.Reverse),
            label = "rotation"
        )
        // translationY is in pixels, so this lift does not scale with screen density.
        val offsetY by infiniteTransition.animateFloat(
            initialValue = 4f, targetValue = -8f,
            animationSpec = infiniteRepeatable(tween(400, easing = FastOutLinearInEasing), RepeatMode.Reverse),
            label = "offsetY"
        )

        Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
            // graphicsLayer changes only drawing, so the box keeps its size while the text grows
            // to 1.18 and tilts up to 12 degrees.
            Text(
                text = clean,
                fontSize = fallbackFontSize,
                modifier = Modifier.graphicsLayer(scaleX = scale, scaleY = scale, rotationZ = rotation, translationY = offsetY)
            )
        }
    }
}
