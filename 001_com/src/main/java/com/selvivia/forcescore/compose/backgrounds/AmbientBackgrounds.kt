/*
 * Draws one of four animated decorative backgrounds, picked by an AmbientBackgroundStyle, each on
 * a full-size Canvas tinted from the Material color scheme. Every background reads the seconds
 * value from rememberAmbientClock, which changes on every frame and so makes its Canvas redraw.
 * All motion is computed from that time with sine or cosine, so no other state is kept between
 * frames. Positions come from fixed integer formulas or a fixed list of fractions scaled to the
 * canvas, and lengths are multiplied by screen density. DEAL draws a shared unit star path, placed
 * with a translate-and-scale helper.
 */
package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import com.selvivia.forcesmodels.AmbientBackgroundStyle
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun AmbientBackground(
    style: AmbientBackgroundStyle,
    modifier: Modifier = Modifier,
) {
    when (style) {
        AmbientBackgroundStyle.DUST -> DustBackground(modifier)
        AmbientBackgroundStyle.DRAW -> DrawBackground(modifier)
        AmbientBackgroundStyle.DEAL -> DealBackground(modifier)
        AmbientBackgroundStyle.WIPE -> WipeBackground(modifier)
    }
}

/**
 * 2π as a Float literal, so the angle math stays in Float.
 */
private const val TWO_PI = 6.2831855f

/** Monotonic seconds since the first frame, updated every frame. */
@Composable
fun rememberAmbientClock(): Float {
    // LaunchedEffect(Unit) starts once per entry into composition, so the clock restarts at zero
    // if the caller leaves and re-enters.
    var seconds by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        // The first frame's timestamp is the baseline, so seconds reads 0 on that frame and counts
        // up from there.
        val start = withFrameNanos { it }
        while (true) {
            withFrameNanos { now -> seconds = (now - start) / 1_000_000_000f }
        }
    }
    return seconds
}

// ---- DUST — rising motes and twinkling specks ----------------------------------------

@Composable
private fun DustBackground(modifier: Modifier) {
    val time = rememberAmbientClock()
    val mote = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current
    Canvas(modifier.fillMaxSize()) {
        val dp = density.density
        val w = size.width
        val h = size.height
        // i=1 gives hx=20: x is 0.6 of the width, the period is 26 s and the phase is 7.4 s.
        for (i in 0 until 14) {
            val hx = (i * 7 + 13)
            val x = ((hx * 0.13f) % 1f) * w
            val r = (2 + i % 3) * dp * 0.5f
            val period = 18f + (hx % 12)
            val phase = ((hx * 0.37f) % period)
            // Progress wraps from 0 to 1 once per period, moving the mote from 6dp below the
            // bottom edge to 14dp above the top.
            val progress = ((time + phase) / period) % 1f
            // The mote fades in over the first 10% of the cycle and out over the last 10%, so the
            // jump from top back to bottom cannot be seen.
            val alpha = when {
                progress < 0.1f -> progress / 0.1f
                progress > 0.9f -> (1f - progress) / 0.1f
                else -> 1f
            }
            // Horizontal sway is ±10dp, with a period of 4 to 7 s; adding i offsets each mote's
            // phase.
            val sway = sin(time * TWO_PI / (4f + (i % 4)) + i) * 10f * dp
            drawCircle(
                color = mote.copy(alpha = 0.35f * alpha),
                radius = r,
                center = Offset(x + sway, h + 6 * dp - progress * (h + 20 * dp)),
            )
        }
        // Specks stay at fixed spots. For example, i=1 gives hx=36, so the speck sits at 0.572 of
        // the width and 0.204 of the height.
        for (i in 0 until 9) {
            val hx = (i * 31 + 5)
            val x = ((hx * 0.127f) % 1f) * w
            val y = ((hx * 0.089f) % 1f) * h
            val period = 2.4f + (i % 4) * 0.6f
            // The sine is mapped to 0..1, which drives alpha from 0.08 to 0.5 and radius from 1.2
            // to 1.8dp.
            val twinkle = (sin((time + i * 0.7f) * TWO_PI / period) + 1f) / 2f
            drawCircle(
                color = mote.copy(alpha = 0.08f + 0.42f * twinkle),
                radius = 1.5f * dp * (0.8f + 0.4f * twinkle),
                center = Offset(x, y),
            )
        }
    }
}

// ---- DRAW — dot grid under a drifting radial glow ------------------------------------

@Composable
private fun DrawBackground(modifier: Modifier) {
    val time = rememberAmbientClock()
    val ember = MaterialTheme.colorScheme.primary
    val grain = MaterialTheme.colorScheme.onSurface
    val density = LocalDensity.current
    Canvas(modifier.fillMaxSize()) {
        val dp = density.density
        val spacing = 16 * dp
        val dot = grain.copy(alpha = 0.14f)
        // The grid starts 4dp in and steps every 16dp, so the dot count grows with the canvas
        // size.
        var y = 4 * dp
        while (y < size.height) {
            var x = 4 * dp
            while (x < size.width) {
                drawCircle(dot, radius = 1f * dp, center = Offset(x, y))
                x += spacing
            }
            y += spacing
        }
        val radius = 180 * dp
        // The horizontal (38 s) and vertical (26 s) periods differ, so the glow traces a slowly
        // changing loop around 50% / 40% of the canvas.
        val cx = size.width * 0.5f + sin(time * TWO_PI / 38f) * 120 * dp
        val cy = size.height * 0.4f + sin(time * TWO_PI / 26f + 1f) * 180 * dp
        // The gradient radius equals the circle radius, so the glow reaches full transparency
        // exactly at its edge.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(ember.copy(alpha = 0.14f), ember.copy(alpha = 0f)),
                center = Offset(cx, cy),
                radius = radius,
            ),
            radius = radius,
            center = Offset(cx, cy),
        )
    }
}

// ---- DEAL — pulsing, turning sparkles at fixed points --------------------------------

private val SPARKLE_POINTS = listOf(
    0.12f to 0.09f, 0.82f to 0.14f, 0.60f to 0.31f, 0.20f to 0.47f,
    0.88f to 0.58f, 0.40f to 0.72f, 0.72f to 0.88f, 0.08f to 0.82f,
)

@Composable
private fun DealBackground(modifier: Modifier) {
    val time = rememberAmbientClock()
    val gilt = MaterialTheme.colorScheme.primary
    val density = LocalDensity.current
    // The path is built once, in unit coordinates.
    val sparkle = remember { sparklePath() }
    Canvas(modifier.fillMaxSize()) {
        val dp = density.density
        SPARKLE_POINTS.forEachIndexed { i, (fx, fy) ->
            val size = (12 + (i % 3) * 5) * dp
            val period = 3.6f + (i % 4) * 0.8f
            val phase = ((time + i * 1.3f) / period) % 1f
            // Breathe goes 0→1→0 over each period. At phase 0.5 the sparkle has full size, is
            // turned 45° and has alpha 0.45; at the cycle's start it is at scale 0.2 and
            // invisible.
            val breathe = sin(phase * PI.toFloat())
            val scale = 0.2f + 0.8f * breathe
            val cx = this.size.width * fx
            val cy = this.size.height * fy
            rotate(degrees = 45f * breathe, pivot = Offset(cx, cy)) {
                translateScaled(cx, cy, size * scale) {
                    drawPath(sparkle, gilt.copy(alpha = 0.45f * breathe))
                }
            }
        }
    }
}

// ---- WIPE — two slow radial glows rolling across the screen --------------------------

@Composable
private fun WipeBackground(modifier: Modifier) {
    val time = rememberAmbientClock()
    val moon = MaterialTheme.colorScheme.primary
    val tide = MaterialTheme.colorScheme.tertiary
    val density = LocalDensity.current
    Canvas(modifier.fillMaxSize()) {
        val dp = density.density
        // (1−cos)/2 goes from 0 to 1 and back, starting at 0 when t=0.
        val pulse1 = (1f - cos(time * TWO_PI / 28f)) / 2f
        val pulse2 = (1f - cos(time * TWO_PI / 22f)) / 2f
        val r1 = 170 * dp * (1f + 0.15f * pulse1)
        // When pulse1 is 0, the center sits 90dp from the left edge and 170dp below 6% of the
        // height; at its peak it moves 40dp right and 30dp down, and the radius grows 15%.
        val c1 = Offset(-80 * dp + 170 * dp + 40 * dp * pulse1, this.size.height * 0.06f + 170 * dp + 30 * dp * pulse1)
        drawCircle(
            brush = Brush.radialGradient(listOf(moon.copy(alpha = 0.16f), moon.copy(alpha = 0f)), center = c1, radius = r1),
            radius = r1,
            center = c1,
        )
        // The radius swings between 165dp and 142.5dp while the center moves up to 40dp left and
        // up.
        val r2 = 150 * dp * (1.1f - 0.15f * pulse2)
        val c2 = Offset(this.size.width + 90 * dp - 150 * dp - 40 * dp * pulse2, this.size.height * 0.48f + 150 * dp - 40 * dp * pulse2)
        drawCircle(
            brush = Brush.radialGradient(listOf(tide.copy(alpha = 0.13f), tide.copy(alpha = 0f)), center = c2, radius = r2),
            radius = r2,
            center = c2,
        )
    }
}

// ---- shared --------------------------------------------------------------------------

private fun sparklePath(): Path = Path().apply {
    // Four tips sit at ±0.5 on the axes with inner corners at ±0.09, so the star fits a unit
    // square centred on the origin.
    moveTo(0f, -0.5f)
    lineTo(0.09f, -0.09f)
    lineTo(0.5f, 0f)
    lineTo(0.09f, 0.09f)
    lineTo(0f, 0.5f)
    lineTo(-0.09f, 0.09f)
    lineTo(-0.5f, 0f)
    lineTo(-0.09f, -0.09f)
    close()
}

/**
 * Scaling about Offset.Zero after the translate keeps the path's origin at (cx, cy), and one unit
 * becomes scale pixels.
 */
private inline fun DrawScope.translateScaled(cx: Float, cy: Float, scale: Float, block: DrawScope.() -> Unit) {
    withTransform({
        translate(cx, cy)
        scale(scale, scale, pivot = Offset.Zero)
    }, block)
}
