/*
 * Draws animated multicolor accents: a pill-shaped BETA label, a rounded-rectangle outline and a
 * circular backdrop, all colored from the shared forcesAIColors palette. BetaTag runs its own
 * 3-second infinite transition and moves a two-stop horizontal gradient through the palette.
 * ShimmerBorderBox and ShimmerCircleBackground keep no animation state. The caller passes a
 * shimmerPhase, and each of them turns a gradient axis once around the center per unit of phase.
 * Both paint with drawBehind, so their content is drawn over the effect.
 */
package com.selvivia.forcescore.compose

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

const val FORCES_AI_BETA = true

/**
 * The last stop repeats the first, so a sweep that reaches the end lands on purple again and a
 * restart at phase 0 shows no jump. BetaTag steps across the five gaps between the six stops.
 */
val forcesAIColors: List<Color> = listOf(
    Color(0xFF9B5CF6), // purple
    Color(0xFF3B82F6), // blue
    Color(0xFF06B6D4), // cyan
    Color(0xFF10B981), // green
    Color(0xFFEC4899), // pink
    Color(0xFF9B5CF6), // seamless loop
)

@Composable
fun BetaTag(
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 11.sp,
    horizontalPadding: Int = 8,
    verticalPadding: Int = 4,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "betaShimmer")
    // Rises linearly from 0 to 1 every 3000 ms, then snaps back to 0. Reading it here recomposes
    // the tag with fresh gradient colors on each new value.
    val shimmerPhase by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 3000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerPhase"
    )

    // Lerp between adjacent colors for a smoothly shifting gradient
    val phase = shimmerPhase * (forcesAIColors.size - 1)
    // shimmerPhase 0.25 gives phase 1.25, index0 1, index1 2, t 0.25: a quarter from blue to cyan. The
    // clamp covers shimmerPhase reaching exactly 1, where phase is 5; index0 and index1 are 5 and t
    // becomes 0.
    val index0 = phase.toInt().coerceIn(0, forcesAIColors.size - 1)
    val index1 = (index0 + 1).coerceIn(0, forcesAIColors.size - 1)
    val t = phase - index0

    // The second stop runs two entries ahead and wraps modulo 5, so index 5 is never picked for
    // it. At index0 1 it lerps green to pink, at index0 3 purple to blue, and at index0 4 blue to
    // cyan.
    val animatedColors = listOf(
        lerp(forcesAIColors[index0 % forcesAIColors.size], forcesAIColors[index1 % forcesAIColors.size], t),
        lerp(forcesAIColors[(index0 + 2) % (forcesAIColors.size - 1)], forcesAIColors[(index1 + 2) % (forcesAIColors.size - 1)], t)
    )

    // The shadow comes before the clip so it falls outside the pill. RoundedCornerShape(50) rounds
    // each corner by half the shorter side. Padding follows the background, so the gradient fills
    // the padded area.
    Text(
        text = "BETA",
        modifier = modifier
            .shadow(
                elevation = 3.dp,
                shape = RoundedCornerShape(50),
                ambientColor = forcesAIColors[0].copy(alpha = 0.3f),
                spotColor = forcesAIColors[0].copy(alpha = 0.3f)
            )
            .clip(RoundedCornerShape(50))
            .background(Brush.horizontalGradient(animatedColors))
            .padding(horizontal = horizontalPadding.dp, vertical = verticalPadding.dp),
        color = Color.White,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * Frames content with a rounded gradient outline whose color axis turns with shimmerPhase. One
 * unit of phase is one full turn, so a caller animating 0 to 1 and restarting gets a continuous
 * rotation.
 */
@Composable
fun ShimmerBorderBox(
    shimmerPhase: Float,
    cornerRadius: Dp = 10.dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Keyed on phase and radius, so a new value of either yields a new draw lambda. The size is
    // read from the DrawScope at draw time and needs no key.
    val borderDraw = remember<DrawScope.() -> Unit>(shimmerPhase, cornerRadius) {
        {
            val cr = cornerRadius.toPx()
            val angle = shimmerPhase * 2.0 * PI
            val cx = size.width / 2f
            val cy = size.height / 2f
            val r = max(size.width, size.height).toDouble()

            val ghostAlpha = 0.18f
            val ghostWidth = 10.dp.toPx()
            val solidAlpha = 0.8f
            val solidWidth = 1.5.dp.toPx()

            // The endpoints sit opposite each other on a circle of radius r about the center. At
            // phase 0 the gradient runs from (cx - r, cy) to (cx + r, cy), left to right. At phase
            // 0.25 it runs from (cx, cy - r) to (cx, cy + r), top to bottom. Since r is the longer
            // side, the 2r span covers the box at every angle.
            val brush = Brush.linearGradient(
                colors = forcesAIColors,
                start = Offset(
                    x = (cx + r * cos(angle + PI)).toFloat(),
                    y = (cy + r * sin(angle + PI)).toFloat(),
                ),
                end = Offset(
                    x = (cx + r * cos(angle)).toFloat(),
                    y = (cy + r * sin(angle)).toFloat(),
                )
            )

            // The wide faint stroke is drawn first and the thin bright one over it, giving a glow
            // under a crisp line. Each stroke is centered on the bounds edge, so half its width
            // lies outside the box.
            drawRoundRect(
                brush = brush,
                cornerRadius = CornerRadius(cr),
                style = Stroke(width = ghostWidth),
                alpha = ghostAlpha
            )

            drawRoundRect(
                brush = brush,
                cornerRadius = CornerRadius(cr),
                style = Stroke(width = solidWidth),
                alpha = solidAlpha
            )
        }
    }

    // drawBehind paints the outline before the children, so content sits on top of it.
    Box(
        modifier = modifier.drawBehind(borderDraw)
    ) {
        content()
    }
}

@Composable
fun ShimmerCircleBackground(
    shimmerPhase: Float,
    bubbleSize: Dp,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Keyed only on phase, since the size comes from the DrawScope.
    val bubbleDraw = remember<DrawScope.() -> Unit>(shimmerPhase) {
        {
            val angle = shimmerPhase * 2.0 * PI
            val r = size.maxDimension.toDouble()
            val cx = size.width / 2f
            val cy = size.height / 2f

            // With no radius or center given, drawCircle fills the largest circle centered in the
            // box. Its gradient axis turns the same way as in ShimmerBorderBox, at 30% alpha.
            drawCircle(
                brush = Brush.linearGradient(
                    colors = forcesAIColors,
                    start = Offset(
                        x = (cx + r * cos(angle + PI)).toFloat(),
                        y = (cy + r * sin(angle + PI)).toFloat(),
                    ),
                    end = Offset(
                        x = (cx + r * cos(angle)).toFloat(),
                        y = (cy + r * sin(angle)).toFloat(),
                    )
                ),
                alpha = 0.3f,
            )
        }
    }

    // size comes after the caller's modifier and before drawBehind, so the circle is drawn at
    // bubbleSize and the content is centered in it.
    Box(
        modifier = modifier
            .size(bubbleSize)
            .drawBehind(bubbleDraw),
        contentAlignment = Alignment.Center
    ) {
        content()
    }
}
