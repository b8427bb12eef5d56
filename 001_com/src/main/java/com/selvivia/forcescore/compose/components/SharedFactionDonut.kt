/*
 * Draws a donut chart of faction slices on a Canvas with a clickable legend beside it, both driven
 * by one shared, optional selected index. Colors and arc angle ranges are computed once per slice
 * list, and the ranges use the same start angle and share-times-360 sweeps the Canvas draws with,
 * so hitTestRing can map a tap back to the arc under it. Tapping an arc or a legend row sets or
 * toggles off the selection, which thickens the chosen arc, dims the rest and calls onSelect with
 * the newly selected slice.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.meta.models.FactionSlice
import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Faction-share donut: one arc per slice, its sweep proportional to the
 * slice's share, drawn on a plain Canvas.
 */

private const val START_ANGLE = -90f
/**
 * Stroke width as a fraction of the canvas's shorter side; on a 240-unit canvas the stroke is 52.8
 * units wide.
 */
private const val RING_WIDTH_RATIO = 0.22f
/**
 * Diameter of the stroke's centerline as a fraction of the shorter side; 240 gives 187.2, so the
 * outer edge reaches 120 from the center and the ring fits.
 */
private const val RING_DIAMETER_RATIO = 0.78f

/**
 * Render a donut plus a legend.
 *
 * @param slices donut arcs; sweeps follow share, ordered as given.
 * @param diameter donut diameter.
 * @param legendLimit max legend rows before adding "+ N more".
 * @param colorFor color per slice index; defaults to [resolvedColor].
 * @param iconNameFor optional slice name to faction-logo key resolver for the
 *   legend badges.
 * @param badgeShape clip shape for the faction-logo badges.
 */
@Composable
fun SharedFactionDonut(
    slices: List<FactionSlice>,
    modifier: Modifier = Modifier,
    diameter: Dp = 240.dp,
    legendLimit: Int = 12,
    colorFor: ((FactionSlice, Int) -> Color)? = null,
    iconNameFor: ((String) -> String?)? = null,
    badgeShape: Shape = CircleShape,
    onSelect: ((FactionSlice) -> Unit)? = null,
) {
    // An empty list renders nothing at all, not even the legend.
    if (slices.isEmpty()) return

    // Colors are index-aligned with slices; when colorFor is supplied its result is always used,
    // otherwise the slice's own resolvedColor.
    val colors = remember(slices, colorFor) {
        slices.mapIndexed { index, slice ->
            colorFor?.invoke(slice, index) ?: slice.resolvedColor(index)
        }
    }

    // Tap-to-spotlight: the tapped slice brightens + thickens; others dim.
    var selectedIndex by remember(slices) { mutableStateOf<Int?>(null) }

    // Precompute arc angle ranges for hit-testing.
    val angleRanges = remember(slices) {
        // Cumulative ranges, e.g. shares 0.5 and 0.25 give (-90, 90) and (90, 180); if shares sum
        // below 1 the leftover gap is hit-tested as no slice.
        var start = START_ANGLE
        slices.map { slice ->
            val sweep = slice.share * 360f
            (start to (start + sweep)).also { start += sweep }
        }
    }

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Canvas(
            modifier = Modifier
                .size(diameter)
                .pointerInput(slices) {
                    // Selection reacts on the first press of each gesture, not on release.
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        val hit = hitTestRing(
                            position = down.position,
                            width = size.width.toFloat(),
                            height = size.height.toFloat(),
                            angleRanges = angleRanges,
                        )
                        // Tap the selected slice again to release the lock.
                        selectedIndex = if (hit != null && selectedIndex == hit) null else hit
                        // Copied to a local so onSelect fires only when something ends up
                        // selected, never on deselect.
                        val activeIndex = selectedIndex
                        if (activeIndex != null) {
                            onSelect?.invoke(slices[activeIndex])
                        }
                    }
                },
        ) {
            // Sizes derive from minDimension so the ring stays circular and centered on a
            // non-square canvas.
            val baseStroke = size.minDimension * RING_WIDTH_RATIO
            val ringDiameter = size.minDimension * RING_DIAMETER_RATIO
            val topLeft = Offset(
                x = (size.width - ringDiameter) / 2f,
                y = (size.height - ringDiameter) / 2f,
            )
            val arcSize = Size(ringDiameter, ringDiameter)

            // Accumulates exactly like angleRanges; the two must stay in step or taps would select
            // the wrong slice.
            var startAngle = START_ANGLE
            slices.forEachIndexed { index, slice ->
                val sweep = slice.share * 360f
                val isSelected = selectedIndex == index
                // The selected arc is drawn 1.25 times thicker; with a selection, other arcs drop
                // to 40 percent alpha.
                drawArc(
                    color = colors[index].copy(alpha = alphaFor(selectedIndex, index, dimmed = 0.4f)),
                    startAngle = startAngle,
                    sweepAngle = sweep,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = if (isSelected) baseStroke * 1.25f else baseStroke),
                )
                startAngle += sweep
            }
        }

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // take keeps a prefix, so the legend index equals the slice index and colors and
            // selectedIndex line up; slices past the limit can only be selected from the donut.
            val visible = slices.take(legendLimit)
            visible.forEachIndexed { index, slice ->
                val alpha = alphaFor(selectedIndex, index, dimmed = 0.5f)
                val isSelected = selectedIndex == index
                Row(
                    modifier = Modifier.clickable {
                        // Clicking the selected row clears it; clicking any other row moves the
                        // selection there.
                        selectedIndex = if (selectedIndex == index) null else index
                        selectedIndex?.let { selected -> onSelect?.invoke(slices[selected]) }
                    },
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    SharedFactionBadge(
                        color = colors[index],
                        iconName = iconNameFor?.invoke(slice.name),
                        shape = badgeShape,
                        size = 18.dp,
                        modifier = Modifier.graphicsLayer { this.alpha = alpha },
                    )
                    Text(
                        text = "${slice.name}  ${slice.formattedShare()}",
                        modifier = Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = alpha),
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            // For example, 15 slices with a limit of 12 show "+ 3 more".
            if (slices.size > legendLimit) {
                Text(
                    text = "+ ${slices.size - legendLimit} more",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

/**
 * With no selection every arc and row stays fully opaque.
 */
private fun alphaFor(selected: Int?, index: Int, dimmed: Float): Float {
    if (selected == null) return 1f
    return if (selected == index) 1f else dimmed
}

private fun hitTestRing(
    position: Offset,
    width: Float,
    height: Float,
    angleRanges: List<Pair<Float, Float>>,
): Int? {
    // Center of the pointer area, which is the Canvas itself, so it matches the drawn ring's
    // center.
    val centerX = width / 2f
    val centerY = height / 2f
    val dx = position.x - centerX
    val dy = position.y - centerY
    val distance = sqrt(dx * dx + dy * dy)

    val minDimension = min(width, height)
    val ringWidth = minDimension * RING_WIDTH_RATIO
    val ringDiameter = minDimension * RING_DIAMETER_RATIO
    // Inner and outer edges of the stroke; on a 240-unit canvas these are 67.2 and 120, and taps
    // in the hole or outside are ignored.
    val innerRadius = (ringDiameter - ringWidth) / 2f
    val outerRadius = (ringDiameter + ringWidth) / 2f
    if (distance < innerRadius || distance > outerRadius) return null

    // Screen y grows downward, so atan2 gives degrees clockwise from 3 o'clock in -180..180, the
    // same convention drawArc uses.
    var angle = atan2(dy.toDouble(), dx.toDouble())
        .times(180.0)
        .div(Math.PI)
        .toFloat()
    // The upper-left quadrant, -180 to -90, lies before the -90 start, so it is moved up a turn;
    // -135 becomes 225 and lands in the last slices' ranges.
    if (angle < START_ANGLE) {
        angle += 360f
    }

    // Ranges are half-open, so a boundary angle belongs to the later slice; indexOfFirst's -1 for
    // no match becomes null.
    return angleRanges.indexOfFirst { angle >= it.first && angle < it.second }
        .takeIf { it >= 0 }
}
