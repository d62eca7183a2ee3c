/*
 * Draws a story ring inside the given draw scope, one arc per story, clockwise from the top.
 * Viewed stories are dim white and unviewed ones are NeonYellow.
 */
package ru.privitec.messenger.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.min

import ru.privitec.messenger.data.network.PrivitecApiClient
import ru.privitec.messenger.ui.theme.NeonYellow

/** Draws the story ring as one arc per story, with a small gap between arcs when there are several. */
class StoryRingDrawer(
    private val authorStories: List<PrivitecApiClient.PrivitecStory>
) : (DrawScope) -> Unit {
    override operator fun invoke(scope: DrawScope) {
        with(scope) {
            // The floor of 1 avoids dividing by zero; an empty list still draws nothing, because
            // the loop never runs.
            val count = authorStories.size.coerceAtLeast(1)
            val segment = 360f / count
            authorStories.forEachIndexed { index, story ->
                val color = if (story.viewed) Color.White.copy(alpha = 0.24f) else NeonYellow
                // Angle -90 is twelve o'clock, so arcs run clockwise from the top.
                val start = -90f + index * segment
                // The gap is the smaller of 7° and 20% of the segment. With 4 stories the segment
                // is 90, giving a sweep of 83; with 40 stories the segment is 9, giving a sweep of
                // 7.2. A single story gets a full 360° ring.
                val sweep = segment - if (count > 1) min(7f, segment * 0.20f) else 0f
                // The 2dp inset on every side keeps the 3dp stroke, which is centred on the arc
                // path, inside the canvas.
                scope.drawArc(
                    color = color,
                    startAngle = start,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = Offset(2.dp.toPx(), 2.dp.toPx()),
                    size = Size(scope.size.width - 4.dp.toPx(), scope.size.height - 4.dp.toPx()),
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                )
            }
        }
    }
}
