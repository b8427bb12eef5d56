package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalDensity
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

/**
 * Animated “command console” background for StarCraft.
 */
@Composable
fun StarcraftBackground(modifier: Modifier = Modifier) {
    val t = rememberAmbientClock()
    val density = LocalDensity.current
    Canvas(modifier = modifier.fillMaxSize()) {
        val dp = density.density
        // Draw order sets the layering: the wash at the bottom and the blips on top.
        drawDepthWash()
        drawTacticalGrid(t, dp)
        drawScanline(t, dp)
        drawVespenePlumes(t, dp)
        drawUnitBlips(t, dp)
    }
}

// region palette — teal, green and orange accents over a deep blue base
private val MineralTeal = Color(0xFF00C8E8) // teal HUD lines
private val VespeneGreen = Color(0xFF00D46A) // vespene plume green
private val TerranOrange = Color(0xFFFF8C00) // orange blip cores
private val GridBlue = Color(0xFF1E4060) // blue wireframe
private val DepthBlue = Color(0xFF14243A) // deep blue wash

private const val StarcraftTwoPi = 6.2831855f

/** Deep blue radial wash fading out from above the top edge. */
private fun DrawScope.drawDepthWash() {
    val wash = arrayOf(
        0.0f to DepthBlue.copy(alpha = 0.55f),
        0.35f to DepthBlue.copy(alpha = 0.28f),
        0.65f to DepthBlue.copy(alpha = 0.10f),
        1.0f to Color.Transparent,
    )
    drawRect(
        brush = Brush.radialGradient(
            *wash,
            center = Offset(size.width * 0.5f, -size.height * 0.1f),
            radius = max(size.width, size.height) * 1.1f,
        ),
    )
}

/**
 * Tactical wireframe: a slowly drifting hairline grid, with tick marks at every third
 * intersection. Repeating ± one cell keeps the lines seamless as the drift offset wraps
 * around the screen.
 */
private fun DrawScope.drawTacticalGrid(t: Float, dp: Float) {
    val cell = 46f * dp
    // Drift stays in [0, cell), so starting each line at -cell always leaves the left and top
    // edges covered.
    val driftX = (t * 1.6f * dp) % cell
    val driftY = (t * 1.1f * dp) % cell
    // Plus 3 covers the partial last cell and the first line starting one cell off-screen. For
    // example, a 1080 px width at 3 dp gives a 138 px cell and 10 columns.
    val cols = (size.width / cell).toInt() + 3
    val rows = (size.height / cell).toInt() + 3

    val lineColor = GridBlue.copy(alpha = 0.45f)
    for (i in 0 until cols) {
        val x = -cell + driftX + i * cell
        drawLine(lineColor, Offset(x, 0f), Offset(x, size.height), dp)
    }
    for (j in 0 until rows) {
        val y = -cell + driftY + j * cell
        drawLine(lineColor, Offset(0f, y), Offset(size.width, y), dp)
    }

    // Tick marks at a subset of intersections, like a HUD range grid.
    val tickColor = MineralTeal.copy(alpha = 0.22f)
    val tick = 3.5f * dp
    // Ticks go only where both the column and row index are multiples of 3.
    for (i in 0 until cols step 3) {
        val x = -cell + driftX + i * cell
        for (j in 0 until rows step 3) {
            val y = -cell + driftY + j * cell
            drawLine(tickColor, Offset(x - tick, y), Offset(x + tick, y), dp)
            drawLine(tickColor, Offset(x, y - tick), Offset(x, y + tick), dp)
        }
    }
}

/**
 * A single scan band sweeping top to bottom on a loop, with a faint leading edge.
 */
private fun DrawScope.drawScanline(t: Float, dp: Float) {
    val loopSeconds = 9f
    val phase = (t / loopSeconds) % 1f
    val bandHeight = 70f * dp
    // Y runs from -bandHeight to height + bandHeight, so the band starts and ends fully off-screen
    // and the loop restart is not visible.
    val y = phase * (size.height + bandHeight * 2f) - bandHeight

    drawRect(
        brush = Brush.verticalGradient(
            0.0f to MineralTeal.copy(alpha = 0f),
            0.7f to MineralTeal.copy(alpha = 0.05f),
            1.0f to MineralTeal.copy(alpha = 0.10f),
            startY = y - bandHeight,
            endY = y,
        ),
        topLeft = Offset(0f, y - bandHeight),
        size = androidx.compose.ui.geometry.Size(size.width, bandHeight),
    )
    // Bright leading edge so the sweep front is visible.
    drawLine(
        color = MineralTeal.copy(alpha = 0.18f),
        start = Offset(0f, y),
        end = Offset(size.width, y),
        strokeWidth = dp,
    )
}

/**
 * Vespene geysers: soft green columns rising from three vents along the bottom edge. Each has
 * a wide diffuse base, a bright vent core, and a few rising wisps.
 */
private fun DrawScope.drawVespenePlumes(t: Float, dp: Float) {
    val seeds = floatArrayOf(0.18f, 0.54f, 0.85f)
    for (gi in seeds.indices) {
        val fx = seeds[gi]
        val cx = size.width * fx
        val baseY = size.height
        val height = size.height * 0.26f

        // Broad diffuse column.
        withTransform({
            // Scaling about Offset.Zero after the translate stretches the circle around the vent,
            // giving a tall ellipse whose lower half falls below the bottom edge.
            translate(cx, baseY); scale(0.55f, 1.35f, Offset.Zero)
        }) {
            drawCircle(
                brush = Brush.radialGradient(
                    0.0f to VespeneGreen.copy(alpha = 0.13f),
                    0.45f to VespeneGreen.copy(alpha = 0.06f),
                    1.0f to Color.Transparent,
                    center = Offset.Zero,
                    radius = height,
                ),
                radius = height,
                center = Offset.Zero,
            )
        }

        // Bright vent core at the origin.
        val ventR = 34f * dp
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(VespeneGreen.copy(alpha = 0.30f), Color.Transparent),
                center = Offset(cx, baseY),
                radius = ventR,
            ),
            radius = ventR,
            center = Offset(cx, baseY),
        )

        // Rising wisps — each a tiny glow that drifts up and fades.
        val wisps = 3
        for (w in 0 until wisps) {
            // Each geyser and wisp pair gets a distinct seed only while wisps stays below 10.
            val seed = (gi * 10 + w).toFloat()
            val speed = (0.055f + starcraftHash(seed, 1f) * 0.03f)
            val phase = (t * speed + starcraftHash(seed, 2f)) % 1f
            val drift = (starcraftHash(seed, 3f) - 0.5f) * 30f * dp
            // Sway amplitude grows with phase, so each wisp leaves the vent centred.
            val wx = cx + drift + sin(phase * 5f + seed) * 22f * dp * phase
            val wy = baseY * 1.02f - (phase * baseY * 0.42f)
            val wr = (7f + phase * 17f) * dp
            // Alpha fades in over the first sixth of the cycle and decays to 0 at phase 1, so the
            // wrap back to the vent is invisible. For example, phase 0.5 gives about 0.12.
            val wa = (min(1f, phase * 6f) * (1f - phase).pow(1.3f)) * 0.30f
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(VespeneGreen.copy(alpha = wa), Color.Transparent),
                    center = Offset(wx, wy),
                    radius = wr,
                ),
                radius = wr,
                center = Offset(wx, wy),
            )
        }
    }
}

/**
 * Unit blips: deterministic free-floating Terran markers moving on their own gentle headings,
 * each a bright core with a four-corner target bracket, and a periodic radar ping ring. Positions
 * integrate linear motion and wrap around the screen.
 */
private fun DrawScope.drawUnitBlips(t: Float, dp: Float) {
    val count = 5
    val sides = intArrayOf(-1, 1)
    for (i in 0 until count) {
        val s = i.toFloat()
        val heading = starcraftHash(s, 1f) * StarcraftTwoPi
        val speed = (6f + starcraftHash(s, 2f) * 9f) * dp
        // Position is the hashed start plus heading times speed times t, with no stored state,
        // wrapped into the canvas.
        val x = wrapCoordinate(
            starcraftHash(s, 3f) * size.width + cos(heading) * (t * speed),
            size.width,
        )
        val y = wrapCoordinate(
            starcraftHash(s, 4f) * size.height + sin(heading) * (t * speed),
            size.height,
        )

        // Pulses between 0.6 and 0.95.
        val coreAlpha = 0.6f + 0.35f * (sin(t * 1.6f + s * 2f) * 0.5f + 0.5f)
        drawRect(
            color = TerranOrange.copy(alpha = coreAlpha),
            topLeft = Offset(x - 1.5f * dp, y - 1.5f * dp),
            size = androidx.compose.ui.geometry.Size(3f * dp, 3f * dp),
        )

        // Four-corner target bracket around the blip.
        val arm = 7f * dp
        val hook = 2.5f * dp
        val bracket = TerranOrange.copy(alpha = coreAlpha * 0.7f)
        for (sx in sides) for (sy in sides) {
            val cx = x + sx * arm
            val cy = y + sy * arm
            // Each hook points back toward the blip, so the four corners form inward-facing
            // brackets.
            drawLine(bracket, Offset(cx - sx * hook, cy), Offset(cx, cy), dp)
            drawLine(bracket, Offset(cx, cy), Offset(cx, cy - sy * hook), dp)
        }

        // Periodic expanding radar ping ring, staggered per blip.
        val pingPeriod = 4.5f
        val pingPhase = ((t / pingPeriod) + starcraftHash(s, 5f)) % 1f
        // The ring grows from 6 to 32 dp while its alpha fades from 0.40 to 0 over each period.
        drawCircle(
            color = TerranOrange.copy(alpha = 0.40f * (1f - pingPhase)),
            radius = (6f + pingPhase * 26f) * dp,
            center = Offset(x, y),
            style = Stroke(width = dp),
        )
    }
}

/**
 * Returns a value in [0, 1) that depends only on seed and salt, so every frame recomputes the same
 * per-item random value without storing state. The math runs in Double because the constants are
 * Double literals; only the fractional part is kept.
 */
private fun starcraftHash(seed: Float, salt: Float): Float {
    val v = sin(seed * 12.9898 + salt * 78.233) * 43758.5453
    return (v - floor(v)).toFloat()
}

/** Wrap a coordinate that may have drifted outside [0, limit) back into range. */
private fun wrapCoordinate(value: Float, limit: Float): Float {
    // Guards a zero-size canvas, where x % 0 would give NaN.
    if (limit <= 0f) return 0f
    val m = value % limit
    return if (m < 0f) m + limit else m
}
// endregion
