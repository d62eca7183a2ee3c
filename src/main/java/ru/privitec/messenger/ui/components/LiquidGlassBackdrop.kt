package ru.privitec.messenger.ui.components

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp

/**
 * "Liquid glass" backdrop for chrome that floats above content.
 *
 * How it works: the content behind the chrome is recorded into an offscreen
 * [GraphicsLayer] ("the source") and then drawn from that layer (see
 * [liquidGlassSource]). The chrome overlaying it re-draws that source layer
 * (translated so it aligns correctly) through a [BlurEffect] RenderEffect
 * (see [LiquidGlassBackdropSurface]).
 *
 * Requires API 31+ (RenderEffect); on older devices [layer] is null and both
 * helper functions become no-ops.
 *
 * Backdrop graphics layer together with its observable origin offset.
 */
class LiquidGlassBackdrop internal constructor(
    internal val layer: GraphicsLayer?,
) {
    /**
     * Origin is held in Compose state, so code that reads it during composition or drawing updates
     * when it changes.
     */
    internal var origin: Offset by mutableStateOf(Offset.Zero)
}

@Composable
fun rememberLiquidGlassBackdrop(): LiquidGlassBackdrop {
    // SDK_INT never changes at runtime, so this conditional composable call keeps a stable
    // position.
    val layer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) rememberGraphicsLayer() else null
    return remember(layer) { LiquidGlassBackdrop(layer) }
}

/**
 * Marks this composable as the backdrop *source*: its content is recorded
 * into [backdrop]'s offscreen layer, which is then drawn to screen;
 * [LiquidGlassBackdropSurface] re-draws that recording (blurred) on top of
 * the chrome overlaying it. No-op below API 31.
 */
fun Modifier.liquidGlassSource(backdrop: LiquidGlassBackdrop): Modifier {
    val layer = backdrop.layer ?: return this
    return this
        .onGloballyPositioned { coordinates ->
            backdrop.origin = coordinates.positionInRoot()
        }
        .drawWithContent {
            layer.record {
                this@drawWithContent.drawContent()
            }
            // Recording alone puts nothing on screen; without this the source content would
            // disappear.
            drawLayer(layer)
        }
}

/**
 * The blurred backdrop rendered behind a transparent chrome composable: a
 * [Canvas] at this composable's own bounds, re-drawing the shared content
 * layer (see [liquidGlassSource]) shifted by how far this surface sits from
 * the backdrop's source, with a [BlurEffect] applied to the whole result
 * via graphicsLayer.
 */
@Composable
fun LiquidGlassBackdropSurface(backdrop: LiquidGlassBackdrop, modifier: Modifier = Modifier) {
    val layer = backdrop.layer ?: return
    var selfOrigin by remember { mutableStateOf(Offset.Zero) }
    // 18dp in pixels, e.g. 36px at density 2; a density change rebuilds the effect.
    val blurRadius = with(LocalDensity.current) { 18.dp.toPx() }
    val blurEffect = remember(blurRadius) {
        // Clamp extends edge pixels, so the blur does not fade to transparent at the bounds.
        BlurEffect(blurRadius, blurRadius, TileMode.Clamp)
    }

    Canvas(
        modifier
            .onGloballyPositioned { selfOrigin = it.positionInRoot() }
            .graphicsLayer { renderEffect = blurEffect }
    ) {
        // Source at (0, 0), surface at (0, 100): offset (0, -100) draws the layer 100px up so
        // matching content lines up.
        val offset = backdrop.origin - selfOrigin
        translate(offset.x, offset.y) {
            drawLayer(layer)
        }
    }
}
