/*
 * Draws the scoring breakdown in Compose. SharedScoreTimelineChart plots each series of a
 * ScoreTimeline as a line on a Canvas, with a header, round labels, an axis unit and a legend.
 * SharedScoringExplanation lays out a ScoringExplanation as a title, a summary and label/detail
 * rows. In the chart, rounds are scaled against timeline.lastRound and scores against
 * timeline.maximum. The draw lambda is built inside remember and then run by the Canvas on each
 * draw. One palette and one rule, that only the first series is solid, keep the plotted lines and
 * the legend markers matched.
 */
package com.selvivia.forcescore.compose.games.scoring

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcesmodels.AppCopy
import com.selvivia.forcesmodels.scoring.ScoreTimeline
import com.selvivia.forcesmodels.scoring.ScoreTimelineSeries
import com.selvivia.forcesmodels.scoring.ScoringExplanation
import com.selvivia.forcesmodels.scoring.ScoringTerminology

/**
 * Shared Compose renderings of the scoring breakdown: a `Canvas` line chart over [ScoreTimeline]
 * and a compact list over [ScoringExplanation].
 */

/** Renders scores across rounds as one line per player. */
@Composable
fun SharedScoreTimelineChart(
    timeline: ScoreTimeline,
    modifier: Modifier = Modifier,
    height: Dp = 160.dp,
    roundLabel: String = ScoringTerminology().roundLabel,
) {
    // An empty timeline composes nothing at all, not even the header or the legend.
    if (timeline.isEmpty) return

    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    val grid = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.12f)
    // Series colours cycle through these two entries by index, so series 2 reuses primary but is
    // still dashed because only series 0 is solid.
    val palette = listOf(
        MaterialTheme.colorScheme.primary,
        MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
    )

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The title's weight of 1f pushes the maximum to the right edge, labelling the top of the
        // plot, where a score equal to maximum lands at y = 0.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "Score over time",
                style = MaterialTheme.typography.labelMedium,
                color = muted,
                modifier = Modifier.weight(1f),
            )
            Text(
                text = timeline.maximum.toString(),
                style = MaterialTheme.typography.labelSmall,
                color = muted,
            )
        }

        // Remembered so the draw lambda is only rebuilt when the grid colour, timeline or palette change.
        val drawSeries = remember(grid, timeline, palette) {
            // Rounds are spaced evenly across the width: width 300 with lastRound 5 gives 60 per
            // round, so round 5 sits at x = 300. The coerceAtLeast(1) keeps the divisor above zero
            // when lastRound is 0.
            fun DrawScope.seriesX(round: Int): Float =
                round * (size.width / timeline.lastRound.coerceAtLeast(1))

            // Canvas y grows downward, so the scaled score is subtracted from the height: height
            // 160, maximum 40 and score 10 give 160 - 0.25 * 160 = 120.
            fun DrawScope.seriesY(score: Int): Float =
                size.height - (score.toFloat() / timeline.maximum.toFloat()) * size.height

            fun DrawScope.drawGrid() {
                // Three horizontal guides sit at the top, the middle and the bottom of the plot.
                listOf(0f, 0.5f, 1f).forEach { fraction ->
                    val y = size.height * fraction
                    drawLine(
                        color = grid,
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = 1f,
                    )
                }
            }

            fun DrawScope.drawSeriesInner(series: ScoreTimelineSeries, color: Color, dashed: Boolean = false) {
                // A series with fewer than two points draws neither a line nor markers.
                if (series.points.size < 2) return
                val path = Path()
                // Points are joined in their list order, not sorted by round. The first point
                // starts the path and each later point extends it.
                series.points.forEachIndexed { i, point ->
                    val x = seriesX(point.round)
                    val y = seriesY(point.score)
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                // The dash pattern is 8 px drawn, then 6 px skipped.
                if (dashed) {
                    // Dashed line for every series after the first.
                    drawPath(
                        path, color, style = Stroke(
                            width = 2.5f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
                        )
                    )
                } else {
                    drawPath(path, color, style = Stroke(width = 2.5f))
                }
                // Markers are drawn after the path so they sit on top of the line.
                series.points.forEach { point ->
                    val x = seriesX(point.round)
                    val y = seriesY(point.score)
                    if (dashed) {
                        // Open (stroked) marker for a dashed series.
                        drawCircle(color, radius = 3.5f, center = Offset(x, y), style = Stroke(width = 2f))
                    } else {
                        drawCircle(color, radius = 3.5f, center = Offset(x, y))
                    }
                }
            }

            // The grid is drawn first so the series lines paint over it. The lambda below wraps
            // this local function so the Canvas can call it as its onDraw.
            fun DrawScope.drawSeriesFn() {
                drawGrid()
                timeline.series.forEachIndexed { i, series ->
                    drawSeriesInner(series, palette[i % palette.size], dashed = i > 0)
                }
            }
            (fun DrawScope.() { drawSeriesFn() })
        }

        // The Canvas gets the same fixed height as its Box, and that height feeds size.height in
        // seriesY.
        Box(modifier = Modifier.fillMaxWidth().height(height)) {
            Canvas(
                modifier = Modifier.fillMaxWidth().height(height),
                onDraw = drawSeries,
            )
        }

        // Round indices under the plot.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            (1..timeline.lastRound).forEach { round ->
                Text(text = round.toString(), style = MaterialTheme.typography.labelSmall, color = muted)
            }
        }

        // The x-axis unit, upper-cased.
        Text(
            text = roundLabel.uppercase(),
            style = MaterialTheme.typography.labelSmall,
            color = muted,
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )

        // The legend entries follow timeline.series order, matching the colour index and the solid
        // or dashed style used on the plot.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            timeline.series.forEachIndexed { i, series ->
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The first series gets a filled dot, matching its filled circle markers on
                    // the solid line.
                    if (i == 0) {
                        Box(Modifier.size(8.dp).clip(CircleShape).background(palette[0]))
                    } else {
                        // Hollow marker matching the dashed series' open-circle markers.
                        Box(Modifier.size(8.dp).clip(CircleShape).border(2.dp, palette[i % palette.size], CircleShape))
                    }
                    // The legend text is built by AppCopy from the player name and the series'
                    // final score.
                    Text(
                        text = AppCopy.gamesScoreTimelineLegend(series.playerName, series.finalScore),
                        style = MaterialTheme.typography.labelSmall,
                        color = muted,
                    )
                }
            }
        }
    }
}

/** Renders the scoring breakdown as a compact list of [ScoringExplanation.lines]. */
@Composable
fun SharedScoringExplanation(
    explanation: ScoringExplanation,
    modifier: Modifier = Modifier,
) {
    // The same 0.6 alpha muted colour as the chart keeps the secondary text of both components
    // consistent.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "How scoring works",
            style = MaterialTheme.typography.labelMedium,
            color = muted,
        )
        Text(text = explanation.title, style = MaterialTheme.typography.bodyMedium)
        Text(text = explanation.summary, style = MaterialTheme.typography.labelSmall, color = muted)
        // Each explanation line becomes a label over a muted detail, with 4 dp of extra top
        // padding on top of the column's 6 dp spacing.
        explanation.lines.forEach { line ->
            Column(modifier = Modifier.fillMaxWidth().padding(top = 4.dp), verticalArrangement = Arrangement.Top) {
                Text(text = line.label, style = MaterialTheme.typography.labelMedium)
                Text(text = line.detail, style = MaterialTheme.typography.bodySmall, color = muted)
            }
        }
    }
}
