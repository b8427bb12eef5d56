package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.delay

@Composable
private fun CrossFieldBackground(
    modifier: Modifier = Modifier,
    skyColors: List<Color>,
    crossCount: Int = 18,
    baseSizeDp: Float = 16f,
    sizeStepDp: Float = 12f,
    extraRotationDegrees: Float = 0f,
    nordic: Boolean = false,
    innerColorFor: ((Int) -> Color)? = null,
    glyphAlphaScale: Float = 1f,
    colorFor: (Int) -> Color
) {
    val driftPhase = remember { mutableStateOf(0f) }
    val pulsePhase = remember { mutableStateOf(0f) }

    // Keyed on Unit, this loop starts once and is cancelled when the composable leaves. delay is
    // where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            driftPhase.value = driftPhase.value + 0.009f
            pulsePhase.value = pulsePhase.value + 0.04f
            delay(50L)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(skyColors))
    ) {
        drawCrossField(
            crossCount = crossCount,
            baseSizeDp = baseSizeDp,
            sizeStepDp = sizeStepDp,
            extraRotationDegrees = extraRotationDegrees,
            glyphAlphaScale = glyphAlphaScale,
            nordic = nordic,
            colorFor = colorFor,
            innerColorFor = innerColorFor,
            driftPhase = driftPhase.value,
            pulsePhase = pulsePhase.value
        )
    }
}

private fun DrawScope.drawCrossField(
    crossCount: Int,
    baseSizeDp: Float,
    sizeStepDp: Float,
    extraRotationDegrees: Float,
    glyphAlphaScale: Float,
    nordic: Boolean,
    colorFor: (Int) -> Color,
    innerColorFor: ((Int) -> Color)?,
    driftPhase: Float,
    pulsePhase: Float
) {
    repeat(crossCount) { index ->
        val seed = index * 61 + 17
        val x = pseudoRandom(seed + 5)
        val y = pseudoRandom(seed + 11)
        // The % 1f keeps only the fraction, so a cross that drifts past the bottom edge comes back
        // at the top. driftPhase grows without limit, and this wrap keeps positions on screen for
        // non-negative y.
        val driftY = ((y + driftPhase) % 1f) * size.height
        val sizePx = (baseSizeDp + (pseudoRandom(seed + 19) * sizeStepDp)).dp.toPx()
        val alpha = (0.05f + (pseudoRandom(seed + 23) * 0.09f)) *
            (1f + (glyphAlphaScale - 1f) * pseudoRandom(seed + 29)) *
            (0.86f + (0.14f * (0.5f + (0.5f * kotlin.math.sin(pulsePhase + seed)))))
        if (nordic) {
            drawNordicCross(
                center = Offset(x * size.width, driftY),
                sizePx = sizePx,
                rotationDegrees = (seed % 7) - 3f + extraRotationDegrees,
                armColor = colorFor(index).copy(alpha = alpha),
                innerColor = innerColorFor?.invoke(index)?.copy(alpha = alpha)
            )
        } else {
            drawWorldCupCross(
                center = Offset(x * size.width, driftY),
                sizePx = sizePx,
                rotationDegrees = (seed % 7) - 3f + extraRotationDegrees,
                color = colorFor(index).copy(alpha = alpha)
            )
        }
    }
}

// Draws the cross on a 22 x 16 unit grid centred on [center].
private fun DrawScope.drawNordicCross(
    center: Offset,
    sizePx: Float,
    rotationDegrees: Float,
    armColor: Color,
    innerColor: Color? = null
) {
    val height = sizePx
    // For example, sizePx 32 gives width 44, so one unit is 2 px on each axis.
    val width = sizePx * 22f / 16f
    val unitX = width / 22f
    val unitY = height / 16f
    val drawContext = drawContext
    val previousSize = drawContext.size
    // The try/finally restores the canvas even if drawing throws, so later crosses are not drawn
    // in this cross's translate and rotate.
    drawContext.canvas.save()
    try {
        drawContext.transform.translate(center.x, center.y)
        drawContext.transform.rotate(rotationDegrees, Offset.Zero)
        // The vertical arm spans units 6 to 10 of 22, left of the centre at 11. The horizontal arm
        // spans 6 to 10 of 16, which is centred.
        drawNordicBar(this, unitX, width, unitY, height, 6f, 0f, 4f, 16f, armColor)
        drawNordicBar(this, unitX, width, unitY, height, 0f, 6f, 22f, 4f, armColor)
        if (innerColor != null) {
            drawNordicBar(this, unitX, width, unitY, height, 7f, 0f, 2f, 16f, innerColor)
            drawNordicBar(this, unitX, width, unitY, height, 0f, 7f, 22f, 2f, innerColor)
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

private fun drawNordicBar(
    drawScope: DrawScope,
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
    drawScope.drawRect(
        color = color,
        topLeft = Offset(-width / 2f + xUnits * unitX, -height / 2f + yUnits * unitY),
        size = androidx.compose.ui.geometry.Size(wUnits * unitX, hUnits * unitY)
    )
}
