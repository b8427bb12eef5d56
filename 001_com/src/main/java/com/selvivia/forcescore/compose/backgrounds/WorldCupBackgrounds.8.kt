package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.sin

// Draws the path scaled so its largest side spans targetSize, rotated and centered on center.
private fun DrawScope.drawCenteredPath(
    path: Path,
    sourceBounds: Rect,
    center: Offset,
    targetSize: Float,
    rotationDegrees: Float,
    color: Color
) {
    // Sizing goes by the larger side, so a 100x50 path with targetSize 50 scales by 0.5 and ends
    // up 50x25.
    val largestSide = max(sourceBounds.width, sourceBounds.height)
    // An empty or degenerate path would divide by zero below, so nothing is drawn.
    if (largestSide <= 0f) return

    val scale = targetSize / largestSide
    val drawContext = this.drawContext
    val previousSize = drawContext.size
    // Restored in finally, so a throw from drawPath cannot leave the transform on the canvas for
    // later draws. The size is put back too.
    drawContext.canvas.save()
    try {
        // Transforms apply to the path in reverse order: shift its bounds center to the origin,
        // scale, rotate about the origin, then move to center. Swapping steps would rotate or
        // scale around the wrong point.
        with(drawContext.transform) {
            translate(center.x, center.y)
            rotate(rotationDegrees, pivot = Offset.Zero)
            scale(scale, scale, pivot = Offset.Zero)
            translate(-sourceBounds.center.x, -sourceBounds.center.y)
        }
        drawPath(path, color)
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

/**
 * Each phase is read and written through .value, so draw code calling these is invalidated when
 * the phase changes.
 */
private fun canadaFallPhase(fallPhase: MutableState<Float>): Float = fallPhase.value

private fun canadaFallPhase(fallPhase: MutableState<Float>, value: Float) {
    fallPhase.value = value
}

private fun canadaSwayPhase(swayPhase: MutableState<Float>): Float = swayPhase.value

private fun canadaSwayPhase(swayPhase: MutableState<Float>, value: Float) {
    swayPhase.value = value
}

private fun starFieldDriftPhase(driftPhase: MutableState<Float>): Float = driftPhase.value

private fun starFieldDriftPhase(driftPhase: MutableState<Float>, value: Float) {
    driftPhase.value = value
}

private fun starFieldTwinklePhase(twinklePhase: MutableState<Float>): Float = twinklePhase.value

private fun starFieldTwinklePhase(twinklePhase: MutableState<Float>, value: Float) {
    twinklePhase.value = value
}

private fun crossFieldDriftPhase(driftPhase: MutableState<Float>): Float = driftPhase.value

private fun crossFieldDriftPhase(driftPhase: MutableState<Float>, value: Float) {
    driftPhase.value = value
}

private fun crossFieldPulsePhase(pulsePhase: MutableState<Float>): Float = pulsePhase.value

private fun crossFieldPulsePhase(pulsePhase: MutableState<Float>, value: Float) {
    pulsePhase.value = value
}

// Draws one bar of the cross, positioned in flag units relative to the centered flag.
private fun DrawScope.drawNordicCrossBar(
    unitX: Float,
    width: Float,
    unitY: Float,
    height: Float,
    xUnits: Float,
    yUnits: Float,
    wUnits: Float,
    hUnits: Float,
    color: Color
) {
    // Bar origins are measured from the flag's top-left and then shifted by half the flag size.
    // With unitX 10, width 200 and xUnits 6, the left edge is at -40.
    drawRect(
        color = color,
        topLeft = Offset(xUnits * unitX - width / 2f, yUnits * unitY - height / 2f),
        size = Size(wUnits * unitX, hUnits * unitY)
    )
}

private fun japanFallPhase(fallPhase: MutableState<Float>): Float = fallPhase.value

private fun japanFallPhase(fallPhase: MutableState<Float>, value: Float) {
    fallPhase.value = value
}

private fun japanSwayPhase(swayPhase: MutableState<Float>): Float = swayPhase.value

private fun japanSwayPhase(swayPhase: MutableState<Float>, value: Float) {
    swayPhase.value = value
}

private fun sunOfMayDriftPhase(driftPhase: MutableState<Float>): Float = driftPhase.value

private fun sunOfMayDriftPhase(driftPhase: MutableState<Float>, value: Float) {
    driftPhase.value = value
}

private fun sunOfMayTwinklePhase(twinklePhase: MutableState<Float>): Float = twinklePhase.value

private fun sunOfMayTwinklePhase(twinklePhase: MutableState<Float>, value: Float) {
    twinklePhase.value = value
}

private fun DrawScope.drawCanadaMapleLeaves(
    fallPhase: MutableState<Float>,
    swayPhase: MutableState<Float>
) {
    val leafCount = 14
    repeat(leafCount) { idx ->
        val seed = (idx * 7 + 13).toFloat()
        val layer = idx % 3
        // Layers 0, 1 and 2 give sizes of 22, 36 and 50 dp and speeds of 0.4, 0.7 and 1.0. Bigger
        // leaves fall and sway more.
        val leafSize = (22f + layer * 14f).dp.toPx()
        val speed = 0.4f + layer * 0.3f
        // The fractional part of seed * 0.13 spreads leaves across the width. For seed 13, 1.69 %
        // 1 = 0.69 of the width.
        val baseX = ((seed * 0.13f) % 1f) * size.width
        val x = baseX +
            sin(canadaSwayPhase(swayPhase) * 2f + seed * 0.5f) * (24f + layer * 10f) +
            sin(canadaFallPhase(fallPhase) * 3f + seed) * 12f
        // Taking the remainder of size.height + 120 and then subtracting 60 keeps y in [-60,
        // height + 60) while the phase is non-negative. Leaves wrap from below the bottom edge to
        // above the top. With height 800, y cycles through -60..860.
        val y = ((canadaFallPhase(fallPhase) * 220f * (speed * (0.8f + ((seed * 0.3f) % 0.4f))) +
            seed * 60f) % (size.height + 120f)) - 60f
        // Radians to degrees
        val rotation = (canadaFallPhase(fallPhase) * (0.8f + ((seed * 1f) % 1f)) + seed) * 57.2958f
        // The base is 0.35, 0.53 or 0.71, times a pulse of 0.6..1.0. The result stays within
        // 0.21..0.71.
        val alpha = (0.35f + layer * 0.18f) * (0.8f + 0.2f * sin(canadaFallPhase(fallPhase) * 2f + seed))
        // Leaves 0, 4, 8 and 12 get the darker red.
        val tint = if (idx % 4 == 0) Color(0xFFA6192E) else Color(0xFFD52B1E)
        drawMapleLeaf(
            center = Offset(x, y),
            sizePx = leafSize,
            rotationDegrees = rotation,
            color = tint.copy(alpha = alpha.coerceIn(0f, 1f))
        )
    }
}

/**
 * Setting bit 0 of changed (`or 1`) forces the restarted call to run rather than skip. The
 * trailing Int is ignored. The lambdas below follow the same pattern.
 */
private val CanadaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> CanadaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val USABgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> USABackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val MoroccoBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> MoroccoBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val GhanaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> GhanaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val SenegalBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> SenegalBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val DRCongoBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> DRCongoBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val BrazilBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> BrazilBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val AustraliaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> AustraliaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val NewZealandBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> NewZealandBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val PanamaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> PanamaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val CuracaoBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> CuracaoBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val CaboVerdeBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> CaboVerdeBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val BosniaBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> BosniaBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val ParaguayBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> ParaguayBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }

private val JordanBgUpdate: (Modifier?, Int, Int, Composer?, Int) -> Unit = { modifier, changed, defaultBits, composer, _ -> JordanBackground(modifier, composer, updateChangedFlags(changed or 1), defaultBits) }
