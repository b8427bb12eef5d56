/*
 * Draws an animated loading emblem: a faint square grid, a ring whose sweep gradient turns, and a
 * pulsing hexagon whose two-color gradient drifts through forcesAIColors, with a white icon on
 * top. One infinite transition produces the rotation, scale and palette-phase values. Each frame
 * passes them to modifiers or to the private helpers TacticalGrid and drawHexagon. Layers stack in
 * declaration order inside a centered Box, so the grid sits behind the ring and core.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.center
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcesAIColors
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_network_intelligence_24
import org.jetbrains.compose.resources.painterResource
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Only size and backgroundColor affect the outer Box. The ring, core, hexagon and icon keep fixed
 * dp sizes, and primaryColor tints only the grid.
 */
@Composable
fun SharedAILoadingView(
    modifier: Modifier = Modifier,
    primaryColor: Color = Color(0xFF9B5CF6),
    backgroundColor: Color = Color.Transparent,
    size: Dp = 200.dp
) {
    // All animations hang off this one transition, so they share a frame clock and keep running
    // while the composable is in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "ai_loading")

    // Makes one linear turn every 4 s. The restart from 360 to 0 shows no jump because both are
    // the same angle.
    val rotation by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "rotation"
    )

    // Reverse mode swings the value from 1.0 to 1.2 over 1.5 s and back, a 3 s pulse. The hexagon
    // and icon read the same value, so they pulse together.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(1500, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Restart.let { RepeatMode.Reverse }
        ),
        label = "scale"
    )

    // Shimmer phase, one cycle every 3 s; its value is not read
    @Suppress("UNUSED_VARIABLE")
    val shimmerPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "shimmer"
    )

    // Pixel-art palette cycling: interpolate between AI colors over a slow cycle
    val palettePhaseAnim by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 22500,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
        label = "palette_phase"
    )

    Box(
        modifier = modifier
            .size(size)
            .background(backgroundColor),
        contentAlignment = Alignment.Center
    ) {
        // Tactical Grid Background
        TacticalGrid(primaryColor.copy(alpha = 0.1f), Modifier.fillMaxSize())

        // Rotating Outer Ring (Cyber HUD style)
        Canvas(modifier = Modifier.size(120.dp).rotate(rotation)) {
            // A stroke is centered on its radius, so pulling the radius in by half the 10 dp halo
            // keeps the halo inside the canvas. In the 120 dp canvas the radius is 55 dp, and the
            // halo spans 50 to 60 dp.
            val radius = this.size.minDimension / 2 - 5.dp.toPx()
            // A wide faint halo is drawn first, then a thin bright line over it. The circle is
            // symmetric, so the rotation is visible only through the turning gradient.
            drawCircle(
                brush = Brush.sweepGradient(forcesAIColors),
                radius = radius,
                alpha = 0.18f,
                style = Stroke(width = 10.dp.toPx())
            )
            drawCircle(
                brush = Brush.sweepGradient(forcesAIColors),
                radius = radius,
                alpha = 0.8f,
                style = Stroke(width = 1.5f.dp.toPx())
            )
        }

        // Pixel-art palette cycling core: two interpolated colors blended along the hex
        Box(
            modifier = Modifier.size(80.dp),
            contentAlignment = Alignment.Center
        ) {
            // The last color repeats the first, so it is left out of the count and the cycle wraps
            // from the last distinct color back to the first. forcesAIColors needs at least two
            // colors; with fewer, coerceIn(0, -1) throws and % 0 divides by zero.
            val paletteCount = forcesAIColors.size - 1
            // With five colors, paletteCount is 4. At palettePhaseAnim 0.6 the phase is 2.4,
            // giving index0 2, index1 3, index2 0, index3 1 and t 0.4. At exactly 1.0 the phase is
            // 4, index0 clamps to 3 and t becomes 1, so the first color is fully color 0, matching
            // the next cycle's start.
            val palettePhase = palettePhaseAnim * paletteCount
            val index0 = palettePhase.toInt().coerceIn(0, paletteCount - 1)
            // Like index2 and index3 below, this index wraps around the list.
            val index1 = (index0 + 1) % paletteCount
            val index2 = (index0 + 2) % paletteCount
            val index3 = (index0 + 3) % paletteCount
            val t = palettePhase - index0
            // The second color runs two steps ahead of the first, so the pair differs when the
            // palette has more than two distinct entries.
            val betaGradientColors = listOf(
                androidx.compose.ui.graphics.lerp(forcesAIColors[index0], forcesAIColors[index1], t),
                androidx.compose.ui.graphics.lerp(forcesAIColors[index2], forcesAIColors[index3], t),
            )

            Canvas(modifier = Modifier.size(60.dp).scale(scale)) {
                // This brush is rebuilt from the current pair on every frame, which makes the
                // colors drift, and it serves both the fill and the outline.
                val shimmerBrush = Brush.horizontalGradient(betaGradientColors)
                drawHexagon(shimmerBrush, shimmerBrush)
            }

            // AI Brain/Spark Icon
            Icon(
                painter = painterResource(Res.drawable.symbol_network_intelligence_24),
                contentDescription = null,
                modifier = Modifier.size(30.dp).scale(scale),
                tint = Color.White
            )
        }
    }
}

/**
 * Draws thin lines every 20 dp from the top-left corner, vertical lines first and then horizontal
 * ones.
 */
@Composable
private fun TacticalGrid(primaryColor: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val gridSize = 20.dp.toPx()
        val strokeWidth = 0.5.dp.toPx()

        var x = 0f
        // The <= test also draws a line on the far edge when x lands on it exactly. In a 200 dp
        // box, lines fall at 0, 20, … 200 dp.
        while (x <= size.width) {
            drawLine(
                color = primaryColor,
                start = Offset(x, 0f),
                end = Offset(x, size.height),
                strokeWidth = strokeWidth
            )
            x += gridSize
        }
        var y = 0f
        while (y <= size.height) {
            drawLine(
                color = primaryColor,
                start = Offset(0f, y),
                end = Offset(size.width, y),
                strokeWidth = strokeWidth
            )
            y += gridSize
        }
    }
}

/**
 * Fills a regular hexagon with brush. When strokeBrush is given, it adds the same halo-plus-line
 * outline that the outer ring uses.
 */
private fun DrawScope.drawHexagon(brush: Brush, strokeBrush: Brush? = null) {
    val path = Path()
    // Vertices touch the edge of the smaller side, so half of each outline stroke lies outside the
    // canvas bounds.
    val radius = size.minDimension / 2
    val centerX = size.center.x
    val centerY = size.center.y

    for (i in 0 until 6) {
        // Starting at -90° puts the first vertex straight above the center, because y grows
        // downward. The result is a point-up hexagon, and each later vertex is 60° further
        // clockwise.
        val angle = 60.0 * i - 90.0
        val x = centerX + radius * cos(angle * PI / 180.0).toFloat()
        val y = centerY + radius * sin(angle * PI / 180.0).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing the path joins the sixth vertex back to the first.
    path.close()

    drawPath(path, brush)
    if (strokeBrush != null) {
        drawPath(
            path,
            strokeBrush,
            alpha = 0.18f,
            style = Stroke(width = 10.dp.toPx())
        )
        drawPath(
            path,
            strokeBrush,
            alpha = 0.8f,
            style = Stroke(width = 1.5f.dp.toPx())
        )
    }
}
