/*
 * Draws a call-out whose title sits on a dark banner shape painted by a Canvas stacked under the
 * Text in one Box, followed by a body section only when the body has non-blank text. The banner's
 * draw lambda is remembered per bannerColor and reads the canvas size on each draw; the body is
 * handed to SharedExpandableText with lineLimit.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

/**
 * Call-out block with a torn banner holding the title (and optional source
 * label), followed by an optional expandable body.
 */
@Composable
fun Forces11eAbilityCard(
    title: String,
    body: String,
    lineLimit: Int = 0,
    modifier: Modifier = Modifier,
    bannerColor: Color = Color.Black,
    bannerTextColor: Color = Color.White,
    bodyTextColor: Color = MaterialTheme.colorScheme.onSurface,
    bodyBackground: Color = Color.White,
    sourceLabel: String? = null,
    sourceLabelColor: Color = MaterialTheme.colorScheme.tertiary
) {
    Column(
        modifier = modifier
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // Banner with a corner cut off in the top-right and a jagged
        // bottom edge, drawn with a Canvas behind the title.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Keyed only on bannerColor: size is read from the DrawScope at draw time, so a
            // resized box still gets a fitting shape without rebuilding the lambda.
            val drawBanner: DrawScope.() -> Unit = remember(bannerColor) {
                {
                    val w = size.width
                    val h = size.height
                    // Row where the straight right edge ends and the jagged band begins; in the
                    // 44dp box the teeth fill the bottom 22% of the height.
                    val tornX = h * 0.78f
                    val cornerCut = 18.dp.toPx()
                    val p = Path().apply {
                        moveTo(0f, 0f)
                        lineTo(w - cornerCut, 0f)
                        lineTo(w, cornerCut)
                        lineTo(w, tornX)
                        // jagged bottom — random-ish but reproducible
                        val steps = 28
                        // Counting i down moves x from the right edge (t = 1, x = w) to the left
                        // edge (t = 0, x = 0), continuing the outline leftward from (w, tornX).
                        for (i in steps downTo 0) {
                            val t = i.toFloat() / steps
                            val x = w * t
                            // crude 2-octave noise
                            val n = ((i * 9173 % 1000) / 1000f) * 0.7f +
                                    ((i * 47 + 13) % 100 / 100f) * 0.3f
                            // n mixes two fixed integer-modulo terms, so each step gets the same
                            // depth on every draw and stays below 1. Example i = 1: 173/1000·0.7 +
                            // 60/100·0.3 ≈ 0.30, so the point sits about 30% into the band.
                            val yDrift = n * (h - tornX)
                            // Steps where i is a multiple of 7 (0, 7, 14, 21, 28) drop an extra
                            // 35% of the band, which can push y past h, hence the clamp below.
                            val y = (tornX + yDrift + (if (i % 7 == 0) (h - tornX) * 0.35f else 0f))
                            lineTo(x, y.coerceAtMost(h))
                        }
                        // Runs from the last point at x = 0 back up to the origin, forming the
                        // left edge.
                        lineTo(0f, 0f)
                        close()
                    }
                    drawPath(p, color = bannerColor)
                }
            }
            // The Text is declared after the Canvas, so it is drawn on top of the banner.
            Canvas(modifier = Modifier.fillMaxSize(), onDraw = drawBanner)
            Text(
                text = buildAnnotatedString {
                    append(title)
                    // The label is appended after an en dash in its own color span, while the
                    // title keeps bannerTextColor.
                    if (sourceLabel != null) {
                        withStyle(SpanStyle(color = sourceLabelColor)) {
                            append(" – $sourceLabel")
                        }
                    }
                },
                modifier = Modifier.padding(start = 14.dp, end = 14.dp, top = 6.dp, bottom = 12.dp),
                color = bannerTextColor,
                style = MaterialTheme.typography.titleMedium
            )
        }
        // A blank or empty body leaves out the whole body section, so only the banner shows.
        if (body.isNotBlank()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(bodyBackground)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
            ) {
                SharedExpandableText(
                    body,
                    lineLimit,
                    style = MaterialTheme.typography.bodyMedium,
                    color = bodyTextColor
                )
            }
        }
    }
}
