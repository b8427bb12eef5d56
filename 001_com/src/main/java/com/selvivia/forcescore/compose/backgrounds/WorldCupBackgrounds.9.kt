package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.Dp
import kotlin.math.sin

// Canvas drawing for the drifting star, cross, petal and sun fields of the world cup
// backgrounds. The shape helpers (drawStar, drawCross, drawNordicCross, drawCenteredPath)
// are DrawScope extensions declared elsewhere in this file.

// Parsed once and reused by every frame.
private val SWISS_CROSS_PATH = PathParser().parsePathString(
    "M711,723v434H289V723H0v434v289h289H0V723V434h289H711H434V723H711z"
).toPath()

private val SAKURA_PATH = PathParser().parsePathString(
    "M21.26 5.49C21.35 6.4 20.88 7.31 19.73 8.04C18.26 8.95 16.70 9.10 15.60 7.31C14.40 8.67 12.42 9.83 10.59 9.10C9.18 8.54 9.69 6.94 9.31 5.81C9.10 5.16 8.25 5.36 7.63 4.63C5.64 2.30 8.69 0.10 11.46 0.00C14.14 -0.10 15.17 1.28 14.45 3.99C16.19 2.98 17.90 3.74 18.89 5.30C20.14 5.72 21.17 6.39 21.26 5.49Z"
).toPath()
/**
 * Bounds are computed once alongside the parsed path, not on every frame.
 */
private val SAKURA_BOUNDS = SAKURA_PATH.getBounds()

private val SUN_OF_MAY_PATH = PathParser().parsePathString(
    "M51.8,2.6c-2.7,13.8-19.1,34.1-42,34.4 M36.4,5.9c6.7,15.4-2.1,35.9-5.8,31.8c-2.1-2.3-3.2-5.9-1.4-7.8" +
        " M22.2,11.4c4.3,15.5-3.9,30.9-7.6,26.8c-1.9-2.1-2.2-5.4-0.7-7.3 M10.6,14.3c1.8,15.6-13.7,21.9-15.4,13.5" +
        " c-0.4-2,0.5-5.6,3.7-8.4 M39.7,68.9c-2.7-13.8,15.8-32.4,38.8-32.1 M55.1,65.6c-6.7-15.4,2.1-35.9,5.8-31.8" +
        "c2.1,2.3,3.2,5.9,1.4,7.8 M69.3,60.1C65,75.6,76.9,80,78.6,71.6c0.4-2,0-4.3-0.6-6.6 M81.2,57.2c-1.8,15.6,13.7,21.9,15.4,13.5" +
        "c0.4-2,0.5-5.6-3.7-8.4 M40,40c0,4.4,3.6,8,8,8s8-3.6,8-8c0-4.4-3.6-8-8-8S40,35.6,40,40z  M69.3,14c4.2,5.6,7.9,12.4,5.8,20.8" +
        "c-3.4-6.6-8.6-11.3-15.8-13.9" +
        "M60.6,4.1c1.4,7.2,5.1,13.7,14.2,16c-6.5,3.8-12.9,8.2-18.3,14.3M32.8,18.6c-7.1-2.1-13.7,1.8-16.8,8c8.3-0.1,14.3,4.6,18.7,10.8" +
        "M24,27.6c-0.7,2.3-1.1,4.8-0.6,7.6c0.5,2.7,2.5,2.4,4.7,2.5c4.5,0.1,9.5,0.7,11.1-3.6" +
        "M12.7,4.6C16.3,9.2,18.6,15,21.1,21c0.7,1.5,1.3,3.1,2.1,4.1c1,1.2,3.5,3.8,5.1,1.1M33,66.5c2.3-1.3,4.7-2.4,7.2-3.3" +
        "c6.7-2.2,14.1-3.5,20.4,1M81.2,21.2c3-8.2,12.4-8.3,14,0.3c0.9,4.7-2.5,10-4.9,12.3c-2.6,2.5-5.5,1.6-4.7-2.1" +
        "M67.4,26.7c-1.1,2.7-2.8,5-5.2,7.3c-2.7,2.5-5.1,3.3-8,4.9"
).toPath()
private val SUN_OF_MAY_BOUNDS = SUN_OF_MAY_PATH.getBounds()

private fun DrawScope.starFieldCanvasDraw(
    starCount: Int,
    baseRadiusDp: Float,
    radiusStepDp: Float,
    spins: Boolean,
    colorFor: (index: Int) -> Color,
    points: Int,
    driftPhase: MutableState<Float>,
    twinklePhase: MutableState<Float>,
) {
    for (index in 0 until starCount) {
        // Fixed per-index seed: index 0 gives 13, index 1 gives 20. The layout is the same on
        // every frame and differs only through the phases.
        val seed = (index * 7 + 13).toFloat()
        // Three depth layers. Higher layers are larger, fall faster and are more opaque.
        val depth = index % 3
        val radius = Dp(baseRadiusDp + depth * radiusStepDp).toPx()
        val speed = 0.3f + depth * 0.25f
        // The fractional part of seed * 0.13 spreads the lanes across the width. Seed 13 gives
        // 1.69, so the lane sits at 0.69 of the width.
        val laneX = ((seed * 0.13f) % 1f) * size.width
        val x = laneX + sin(driftPhase.value * 1.5f + seed * 0.5f) * (17f + depth * 8f)
        // The per-item factor 0.8 + (seed * 0.3) % 0.4 lies in [0.8, 1.2), so seed 13 gets 1.1.
        // For a non-negative phase, the modulo wraps y into [-50, height + 50), so items leave and
        // re-enter off screen rather than popping.
        val y = ((driftPhase.value * 175f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) + seed * 58f) %
            (size.height + 100f)) - 50f
        // Spinning stars rotate continuously. The others only rock within ±0.18.
        val angle = if (spins) {
            driftPhase.value * (0.4f + (seed % 0.6f)) + seed
        } else {
            sin(driftPhase.value * 1.2f + seed) * 0.18f
        }
        // Twinkle stays in [0.44, 1.0], so a star never fully vanishes.
        val twinkle = 0.72f + sin(twinklePhase.value + seed) * 0.28f
        // The base alpha tops out at 0.81. coerceIn keeps the product inside the valid alpha
        // range.
        val alpha = ((0.45f + depth * 0.18f) * twinkle).coerceIn(0f, 1f)
        drawStar(
            Offset(x, y), radius, angle,
            colorFor(index).copy(alpha = alpha), points,
        )
    }
}

private fun DrawScope.crossFieldCanvasDraw(
    crossCount: Int,
    baseSizeDp: Float,
    sizeStepDp: Float,
    extraRotationDegrees: Float,
    glyphAlphaScale: Float,
    nordic: Boolean,
    colorFor: (index: Int) -> Color,
    innerColorFor: ((index: Int) -> Color)?,
    driftPhase: MutableState<Float>,
    pulsePhase: MutableState<Float>,
) {
    for (index in 0 until crossCount) {
        val seed = (index * 7 + 13).toFloat()
        val depth = index % 3
        val sizePx = Dp(baseSizeDp + depth * sizeStepDp).toPx()
        val speed = 0.3f + depth * 0.25f
        val laneX = ((seed * 0.13f) % 1f) * size.width
        val x = laneX + sin(driftPhase.value * 1.5f + seed * 0.5f) * (18f + depth * 8f)
        val y = ((driftPhase.value * 170f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) + seed * 60f) %
            (size.height + 100f)) - 50f
        // The sway is ±8 around the caller's fixed rotation.
        val angle = extraRotationDegrees + sin(driftPhase.value * 1.2f + seed) * 8f
        // glyphAlphaScale can push the product past 1, which coerceIn clamps.
        val alpha = ((0.4f + depth * 0.18f) *
            (0.8f + sin(pulsePhase.value + seed) * 0.2f) * glyphAlphaScale).coerceIn(0f, 1f)
        // A null innerColorFor passes a null inner color to drawNordicCross.
        if (nordic) {
            drawNordicCross(
                Offset(x, y), sizePx, angle,
                colorFor(index).copy(alpha = alpha),
                innerColorFor?.invoke(index)?.copy(alpha = alpha),
            )
        } else {
            drawCross(SWISS_CROSS_PATH, Offset(x, y), sizePx, angle, colorFor(index).copy(alpha = alpha))
        }
    }
}

private fun DrawScope.japanCanvasDraw(
    fallPhase: MutableState<Float>,
    swayPhase: MutableState<Float>,
) {
    val petalCount = 22
    for (index in 0 until petalCount) {
        val seed = (index * 7 + 13).toFloat()
        val depth = index % 3
        val sizePx = Dp(16f + depth * 10f).toPx()
        val speed = 0.4f + depth * 0.3f
        val laneX = ((seed * 0.13f) % 1f) * size.width
        // Sideways sway plus a quicker wobble driven by the fall phase.
        val x = laneX + sin(swayPhase.value * 2f + seed * 0.5f) * (24f + depth * 10f) +
            sin(fallPhase.value * 3f + seed) * 12f
        // This uses a wider margin than the stars: y wraps into [-60, height + 60) so larger
        // petals clear the edges.
        val y = ((fallPhase.value * 200f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) +
            seed * 60f) % (size.height + 120f)) - 60f
        // Radians converted to degrees.
        val rotation = (fallPhase.value * (0.8f + (seed % 1f)) + seed) * 57.2958f
        val alpha = ((0.35f + depth * 0.18f) * (0.85f + sin(fallPhase.value * 2f + seed) * 0.15f))
            .coerceIn(0f, 1f)
        // Every fourth petal uses the deeper pink.
        val baseColor = if (index % 4 == 0) Color(0xFFF48FB1) else Color(0xFFFBC4D2)
        drawCenteredPath(SAKURA_PATH, SAKURA_BOUNDS, Offset(x, y), sizePx, rotation, baseColor.copy(alpha = alpha))
    }
}

private fun DrawScope.sunOfMayCanvasDraw(
    sunColor: Color,
    driftPhase: MutableState<Float>,
    twinklePhase: MutableState<Float>,
) {
    val sunCount = 14
    for (index in 0 until sunCount) {
        val seed = (index * 7 + 13).toFloat()
        val depth = index % 3
        val sizePx = Dp(28f + depth * 16f).toPx()
        val speed = 0.3f + depth * 0.25f
        val laneX = ((seed * 0.13f) % 1f) * size.width
        val x = laneX + sin(driftPhase.value * 1.5f + seed * 0.5f) * (20f + depth * 10f)
        // y wraps into [-70, height + 70). This margin grows with the larger sun sizes of 28, 44
        // and 60 dp.
        val y = ((driftPhase.value * 150f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) +
            seed * 70f) % (size.height + 140f)) - 70f
        val rotation = driftPhase.value * 25f + seed * 13f
        val alpha = ((0.3f + depth * 0.16f) * (0.85f + sin(twinklePhase.value + seed) * 0.15f))
            .coerceIn(0f, 1f)
        drawCenteredPath(
            SUN_OF_MAY_PATH, SUN_OF_MAY_BOUNDS, Offset(x, y), sizePx, rotation,
            sunColor.copy(alpha = alpha),
        )
    }
}
