/*
 * Draws a pill-shaped translucent bottom navigation bar and a matching segmented control, each
 * with a glass "lens" that slides to the selected item. In both, the selected index is animated as
 * a float position by a spring. A separate jelly value is pushed to 1.25 and sprung back to 0
 * whenever the selection changes, and the Canvas reads both values every frame to size, stretch
 * and place the lens. liquidLensPath builds the lens outline for both, turning jelly into a wobble
 * on its long edges. The bar stacks an optional backdrop, a cached tint and rim, the lens canvas
 * and a row of BottomBarTabItem cells, which get the float position so their icons grow as the
 * lens passes.
 */
package ru.privitec.messenger.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.privitec.messenger.ui.theme.NeonYellow
import kotlin.math.abs

/**
 * Stateless about selection: the caller owns selectedTab and must feed back the value passed to
 * onTabSelected, otherwise the lens never moves.
 */
@Composable
fun PrivitecBottomBar(
    selectedTab: BottomTab,
    onTabSelected: (BottomTab) -> Unit,
    modifier: Modifier = Modifier,
    backdrop: LiquidGlassBackdrop? = null
) {
    // A 50 percent corner on each side turns the bar into a full pill at any height.
    val shape = RoundedCornerShape(50)
    val tabCount = BottomTab.entries.size
    val isRtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Animates the tab ordinal as a Float, so between taps it holds fractional values such as 0.4
    // while moving from tab 0 to tab 1. A damping ratio below 1 lets it overshoot the target
    // slightly.
    val bubblePosition by animateFloatAsState(
        targetValue = selectedTab.ordinal.toFloat(),
        animationSpec = spring(
            dampingRatio = 0.62f,
            stiffness = 550f,
            visibilityThreshold = 0.001f
        ),
        label = "glassPosition"
    )
    // Drives the squash-and-stretch pulse. Its spring back from 1.25 is underdamped, so the value
    // can briefly go below zero before settling.
    val jelly = remember { Animatable(0f) }
    // Starts equal to selectedTab, so the first composition does not trigger a pulse; only later
    // changes of selectedTab do.
    var previousTab by remember { mutableStateOf(selectedTab) }
    // A new selectedTab cancels a running pulse and starts again from the current jelly value. The
    // two animateTo calls run in sequence inside this coroutine.
    LaunchedEffect(selectedTab) {
        if (previousTab != selectedTab) {
            previousTab = selectedTab
            jelly.animateTo(1.25f, tween(110))
            jelly.animateTo(0f, spring(dampingRatio = 0.38f, stiffness = 600f, visibilityThreshold = 0.002f))
        }
    }

    // shadow comes before clip so the shadow is drawn outside the pill, while clip confines all
    // children to the pill. Children then paint in order, so later ones sit on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 24.dp, vertical = 6.dp)
            .shadow(elevation = 14.dp, shape = shape)
            .clip(shape)
    ) {
        // With no backdrop, only the tint gradient below forms the bar's background.
        if (backdrop != null) {
            LiquidGlassBackdropSurface(
                backdrop = backdrop,
                modifier = Modifier.matchParentSize()
            )
        }
        // Glass tint and rim, cached per size
        Box(modifier = Modifier
            .matchParentSize()
            .drawWithCache {
                // Half the height matches the pill shape, so the painted tint fills it exactly.
                val cr = CornerRadius(size.height / 2f)
                val bodyB = Brush.verticalGradient(
                    listOf(Color(0xB3303238), Color(0xC0181A20), Color(0xD0111216))
                )
                // The rim runs from a bright top-left through faint middle stops to a brighter far
                // end. It ends at three quarters of the width so the bright end falls near the
                // bottom right.
                val rimB = Brush.linearGradient(
                    0f to Color.White.copy(alpha = 0.48f),
                    0.35f to Color.White.copy(alpha = 0.08f),
                    0.7f to Color.White.copy(alpha = 0.04f),
                    1f to Color.White.copy(alpha = 0.22f),
                    start = Offset.Zero,
                    end = Offset(size.width * 0.75f, size.height)
                )
                // The brushes are built once per size in drawWithCache; only these draw calls
                // repeat each frame.
                onDrawBehind {
                    drawRoundRect(brush = bodyB, cornerRadius = cr)
                    // The stroke is centred on its outline, so insetting by half its 1dp width
                    // keeps the whole rim inside the clipped pill.
                    drawRoundRect(
                        brush = rimB,
                        topLeft = Offset(0.5.dp.toPx(), 0.5.dp.toPx()),
                        size = Size(size.width - 1.dp.toPx(), size.height - 1.dp.toPx()),
                        cornerRadius = cr,
                        style = Stroke(width = 1.dp.toPx())
                    )
                }
            })

        // Recomputes the lens geometry on every frame that bubblePosition or jelly changes.
        Canvas(Modifier.matchParentSize()) {
            val padding = 6.dp.toPx()
            // Slots split the width inside the 6dp padding, which matches the Row padding, so each
            // lens slot lines up with its tab cell. For example, 336px of inner width with four
            // entries gives 84px slots.
            val tabWidth = (size.width - padding * 2f) / tabCount
            val displayPosition = if (isRtl) {
                2f - bubblePosition
            } else {
                bubblePosition
            }
            // Positive while the lens is still moving toward a higher ordinal, negative toward a
            // lower one, and zero once it has arrived.
            val distance = selectedTab.ordinal - bubblePosition
            val absDistance = abs(distance)
            // Stretch grows with how far the lens still has to travel, capped at 1.2 slots. The
            // jelly factor is floored at 0.2, so a long move still stretches after the pulse has
            // faded. Example: distance 0.5 with jelly 1.25 gives 0.625.
            val elasticity = absDistance.coerceAtMost(1.2f) * jelly.value.coerceAtLeast(0.2f)
            val lensWidth = tabWidth - 4.dp.toPx()
            // Wider and flatter while moving: with elasticity 0.625 and jelly 1.25, width is
            // 1.2375 times lensWidth and height is 0.9 times the inner height.
            val width = lensWidth * (1f + elasticity * 0.22f + jelly.value * 0.08f)
            val height = (size.height - padding * 2f) * (1f - elasticity * 0.08f - jelly.value * 0.04f)
            // The fractional position maps to a slot centre, for example 1.0 gives padding plus
            // 1.5 slots. The clamp stops a stretched lens at either end from crossing the padding.
            val centerX = (padding + (displayPosition + 0.5f) * tabWidth)
                .coerceIn(padding + width / 2f, size.width - padding - width / 2f)
            val top = (size.height - height) / 2f
            val left = centerX - width / 2f
            val lens = liquidLensPath(left, top, width, height, jelly.value)
            // Sign of the motion in screen space, scaled by the pulse and flipped for RTL. It
            // offsets the halo toward the trailing side and the highlight toward the leading side.
            val dragDirection = distance.coerceIn(-1f, 1f) * jelly.value * if (isRtl) -1f else 1f
            // The halo is drawn only while the lens is noticeably moving. At rest the distance is
            // near 0, so elasticity stays under the 0.04 threshold.
            if (elasticity > 0.04f) {
                drawOval(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            NeonYellow.copy(alpha = (0.35f * elasticity).coerceIn(0f, 0.40f)),
                            Color(0x30FFE600),
                            Color.Transparent
                        ),
                        center = Offset(centerX - 14.dp.toPx() * dragDirection, top + height / 2f),
                        radius = width * 0.9f
                    ),
                    topLeft = Offset(left - 10.dp.toPx() * elasticity, top - 2.dp.toPx()),
                    size = Size(width + 20.dp.toPx() * elasticity, height + 4.dp.toPx())
                )
            }

            // Base tinted fill of the lens, then clipped highlights, then the rim stroke, so each
            // later layer sits on top.
            drawPath(
                path = lens,
                brush = Brush.linearGradient(
                    colors = listOf(Color(0x707B7C6B), Color(0x45434439), Color(0x60525237)),
                    start = Offset(left, top),
                    end = Offset(left + width, top + height)
                )
            )
            // Clipping keeps the large highlight circle and the yellow bottom glow from spilling
            // outside the lens outline.
            clipPath(lens) {
                drawCircle(
                    brush = Brush.radialGradient(
                        listOf(Color.White.copy(alpha = 0.28f), Color.Transparent),
                        center = Offset(
                            centerX - width * 0.18f + 14.dp.toPx() * dragDirection,
                            top
                        ),
                        radius = width * 0.75f
                    ),
                    radius = width,
                    center = Offset(centerX, top)
                )
                drawOval(
                    brush = Brush.radialGradient(
                        listOf(NeonYellow.copy(alpha = 0.20f), Color.Transparent),
                        center = Offset(centerX, top + height),
                        radius = width * 0.65f
                    ),
                    topLeft = Offset(left, top + height * 0.4f),
                    size = Size(width, height)
                )
            }
            // The rim gradient goes from bright white at the top left to yellow toward the lower
            // right, ending at 65 percent of the width.
            drawPath(
                path = lens,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.75f),
                        Color.White.copy(alpha = 0.12f),
                        NeonYellow.copy(alpha = 0.40f)
                    ),
                    start = Offset(left, top),
                    end = Offset(left + width * 0.65f, top + height)
                ),
                style = Stroke(width = 1.2.dp.toPx())
            )
            // A short glow line under the lens covers the middle half of its width and fades out
            // at both ends.
            drawLine(
                brush = Brush.horizontalGradient(
                    colors = listOf(
                        Color.Transparent,
                        NeonYellow.copy(alpha = 0.75f),
                        Color.Transparent
                    ),
                    startX = centerX - width * 0.25f,
                    endX = centerX + width * 0.25f
                ),
                start = Offset(centerX - width * 0.25f, top + height - 2.dp.toPx()),
                end = Offset(centerX + width * 0.25f, top + height - 2.dp.toPx()),
                strokeWidth = 1.2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }

        // selectableGroup marks the row as one group of selectable items for accessibility, and
        // each cell is a Role.Tab selectable.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .selectableGroup()
                .padding(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each cell gets its distance from the moving lens, so icons swell as the lens passes
            // over them, not only when they are selected.
            BottomTab.entries.forEachIndexed { index, tab ->
                val bubbleDistance = abs(bubblePosition - index)
                BottomBarTabItem(
                    tab = tab,
                    isSelected = tab == selectedTab,
                    bubbleDistance = bubbleDistance,
                    onClick = {
                        if (tab != selectedTab) {
                            // Tapping the tab that is already selected does not call
                            // onTabSelected.
                            onTabSelected(tab)
                        }
                    },
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}

/**
 * Builds a closed pill outline from six cubic segments: two quarter-circle pairs form the rounded
 * ends, and two S-curves form the top and bottom edges. With pulse 0 the edges are straight.
 */
fun liquidLensPath(
    left: Float,
    top: Float,
    width: Float,
    height: Float,
    pulse: Float
): Path {
    // The end caps use half the height as their radius, so the ends are fully round.
    val radius = height / 2f
    val right = left + width
    val bottom = top + height
    val centerY = top + radius
    // Control-point offset approximating a quarter circle with a cubic Bezier
    val c = radius * 0.5522848f
    // Edge displacement scales with height and pulse. For example, a 40px height with pulse 1.25
    // gives 2.25px.
    val wobble = pulse * height * 0.045f
    return Path().apply {
        moveTo(left + radius, top)
        // The top edge bulges up near 42 percent of the width and dips down near 58 percent. The
        // bottom edge repeats this from right to left, so the outline ripples while jelly is
        // non-zero.
        cubicTo(left + width * 0.42f, top - wobble, left + width * 0.58f, top + wobble, right - radius, top)
        cubicTo(right - radius + c, top, right, centerY - c, right, centerY)
        cubicTo(right, centerY + c, right - radius + c, bottom, right - radius, bottom)
        cubicTo(left + width * 0.58f, bottom + wobble, left + width * 0.42f, bottom - wobble, left + radius, bottom)
        cubicTo(left + radius - c, bottom, left, centerY + c, left, centerY)
        cubicTo(left, centerY - c, left + radius - c, top, left + radius, top)
        close()
    }
}

/**
 * Same lens mechanism as the bottom bar, but for an arbitrary list of text labels, with a fixed
 * 48dp height and no RTL mirroring of the lens position.
 */
@Composable
fun LiquidGlassSegmentedControl(
    labels: List<String>,
    selectedIndex: Int,
    onSelected: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // The early return on an empty list matters because coerceIn(labels.indices) throws on an
    // empty range.
    if (labels.isEmpty()) return
    // The animation target is clamped into range, but the per-segment selected check compares the
    // raw index. An out-of-range selectedIndex therefore parks the lens at an end while no label
    // is styled as selected.
    val bubblePosition by animateFloatAsState(
        targetValue = selectedIndex.coerceIn(labels.indices).toFloat(),
        animationSpec = spring(
            dampingRatio = 0.62f,
            stiffness = 550f,
            visibilityThreshold = 0.001f
        ),
        label = "glassSegmentPosition"
    )
    val jelly = remember { Animatable(0f) }
    // Starting equal to selectedIndex means the first composition shows no pulse.
    var previousIndex by remember { mutableStateOf(selectedIndex) }
    LaunchedEffect(selectedIndex) {
        if (previousIndex != selectedIndex) {
            previousIndex = selectedIndex
            jelly.animateTo(1.25f, tween(110))
            jelly.animateTo(0f, spring(dampingRatio = 0.38f, stiffness = 600f, visibilityThreshold = 0.002f))
        }
    }
    val shape = RoundedCornerShape(50)
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(shape)
            .background(Color(0x6430343C))
            .drawWithCache {
                val rim = Brush.linearGradient(
                    0f to Color.White.copy(alpha = 0.48f),
                    0.38f to Color.White.copy(alpha = 0.09f),
                    0.72f to Color.White.copy(alpha = 0.05f),
                    1f to Color.White.copy(alpha = 0.25f),
                    start = Offset.Zero,
                    end = Offset(size.width * 0.75f, size.height)
                )
                onDrawBehind {
                    // Adds a darker fill over the background colour, then a 1dp rim stroke on the
                    // same pill radius.
                    drawRoundRect(Color(0x4023262E), cornerRadius = CornerRadius(size.height / 2f))
                    drawRoundRect(rim, cornerRadius = CornerRadius(size.height / 2f), style = Stroke(1.dp.toPx()))
                }
            }
    ) {
        Canvas(Modifier.matchParentSize()) {
            val padding = 5.dp.toPx()
            val segmentWidth = (size.width - padding * 2f) / labels.size
            // Same stretch rule as the bar: clamped travel distance capped at 1.2, times jelly
            // floored at 0.2.
            val elasticity = abs(selectedIndex.coerceIn(labels.indices) - bubblePosition).coerceAtMost(1.2f) * jelly.value.coerceAtLeast(0.2f)
            val width = (segmentWidth - 3.dp.toPx()) * (1f + elasticity * 0.22f + jelly.value * 0.08f)
            val height = (size.height - padding * 2f) * (1f - elasticity * 0.08f - jelly.value * 0.04f)
            // Maps the animated index to the centre of a segment inside the 5dp padding. The clamp
            // keeps a stretched lens inside the control.
            val centerX = (padding + (bubblePosition + 0.5f) * segmentWidth)
                .coerceIn(padding + width / 2f, size.width - padding - width / 2f)
            val left = centerX - width / 2f
            val top = (size.height - height) / 2f
            val lens = liquidLensPath(left, top, width, height, jelly.value)
            // The halo only appears while the lens is travelling. Its horizontal spread grows by 8
            // pixels per unit of elasticity on each side.
            if (elasticity > 0.04f) {
                drawOval(
                    brush = Brush.radialGradient(
                        colors = listOf(
                            NeonYellow.copy(alpha = 0.28f),
                            Color.Transparent
                        ),
                        center = Offset(centerX, top + height / 2f),
                        radius = width
                    ),
                    topLeft = Offset(left - 8f * elasticity, top),
                    size = Size(width + 16f * elasticity, height)
                )
            }
            drawPath(
                path = lens,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color(0x887C7D70),
                        Color(0x55434439),
                        Color(0x7052523A)
                    ),
                    start = Offset(left, top),
                    end = Offset(left + width, top + height)
                )
            )
            drawPath(
                path = lens,
                brush = Brush.linearGradient(
                    colors = listOf(
                        Color.White.copy(alpha = 0.68f),
                        Color.White.copy(alpha = 0.10f),
                        NeonYellow.copy(alpha = 0.35f)
                    ),
                    start = Offset(left, top),
                    end = Offset(left + width * 0.7f, top + height)
                ),
                style = Stroke(1.dp.toPx())
            )
        }
        // Segments divide the width equally through weight(1f). Text is centred in each Box even
        // though the Row aligns its children to the top.
        Row(
            modifier = Modifier.fillMaxSize().padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top
        ) {
            labels.forEachIndexed { index, label ->
                val selected = selectedIndex == index
                // Each segment has its own interaction source so its press state drives only its
                // own scale.
                val interactionSource = remember { MutableInteractionSource() }
                val pressed by interactionSource.collectIsPressedAsState()
                // Pressed takes priority over selected, so a pressed selected segment shrinks to
                // 0.91.
                val scale by animateFloatAsState(
                    targetValue = when {
                        pressed -> 0.91f
                        selected -> 1.04f
                        else -> 1f
                    },
                    animationSpec = spring(dampingRatio = 0.52f, stiffness = 550f),
                    label = "glassSegmentScale$index"
                )
                // graphicsLayer scaling changes only how the segment is drawn, not its layout
                // size, so neighbours do not shift when a segment scales.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .graphicsLayer {
                            scaleX = scale
                            scaleY = scale
                        }
                        .selectable(
                            selected = selected,
                            interactionSource = interactionSource,
                            indication = null,
                            role = Role.Tab,
                            onClick = { onSelected(index) }
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = label,
                        color = if (selected) Color.White else Color(0xFFD0D1D5),
                        fontSize = 13.sp,
                        fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}

/**
 * Renders one icon-and-label cell. Its tint follows selection, and its icon size follows press
 * state, selection and the lens's proximity.
 */
@Composable
private fun BottomBarTabItem(
    tab: BottomTab,
    isSelected: Boolean,
    bubbleDistance: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The cell's own interaction source feeds both the press-driven scales and the selectable
    // modifier, which draws no ripple because indication is null.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    val contentColor by animateColorAsState(
        targetValue = if (isSelected) NeonYellow else Color(0xFFC2C3CA),
        animationSpec = tween(durationMillis = 220),
        label = "tabTint"
    )
    // Proximity is 1 when the lens is centred on this cell and 0 once it is a full slot or more
    // away. For example, a lens at 0.5 gives proximity 0.5 to both tabs 0 and 1.
    val proximity = 1f - bubbleDistance.coerceIn(0f, 1f)
    // Targets are 0.88 while pressed, 1.22 to 1.30 when selected, and 1.0 to 1.14 for others
    // depending on proximity. An unselected tab with the lens halfway to it therefore aims for
    // 1.07.
    val iconScale by animateFloatAsState(
        targetValue = when {
            isPressed -> 0.88f
            isSelected -> 1.22f + (0.08f * proximity)
            else -> 1f + (0.14f * proximity)
        },
        animationSpec = spring(
            dampingRatio = 0.52f,
            stiffness = 550f
        ),
        label = "tabIconScale"
    )
    // The whole cell shrinks to 0.9 while pressed, on top of the icon's own press scale.
    val tabScale by animateFloatAsState(
        targetValue = if (isPressed) 0.9f else 1f,
        animationSpec = spring(dampingRatio = 0.55f, stiffness = 500f),
        label = "tabContainerScale"
    )

    // The clip comes before selectable, so the touch feedback area is pill-shaped. The 46dp
    // minimum height applies to the clickable area, before the inner 4dp padding.
    Column(
        modifier = modifier
            .graphicsLayer {
                scaleX = tabScale
                scaleY = tabScale
            }
            .clip(RoundedCornerShape(50))
            .selectable(
                selected = isSelected,
                interactionSource = interactionSource,
                indication = null,
                role = Role.Tab,
                onClick = onClick
            )
            .heightIn(min = 46.dp)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon has no content description, and the title text below is the label this cell
        // presents.
        Icon(
            imageVector = tab.icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp).graphicsLayer {
                scaleX = iconScale
                scaleY = iconScale
            },
            tint = contentColor
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = tab.title,
            color = contentColor,
            fontSize = 10.5.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
