package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import kotlinx.coroutines.delay
import kotlin.math.cos
import kotlin.math.sin

private data class LeafSpec(
    val x0: Float, val speed: Float, val size: Float,
    val phase: Float, val sway: Float, val swaySpeed: Float,
    val rotSpeed: Float, val initialAngle: Float, val alpha: Float
)

/**
 * Values depend only on the index, so every call yields the same 24 leaves. For index 10, x0 =
 * (1.37 + 0.11) % 1 = 0.48 and speed = 0.18 + (0.71 % 0.32) = 0.25.
 */
private fun leafSpecs(): List<LeafSpec> = List(24) { index ->
    // Deterministic pseudo-random spread based on index
    val t = index.toFloat()
    LeafSpec(
        x0 = ((t * 0.137f + 0.11f) % 1f),
        speed = 0.18f + ((t * 0.071f) % 0.32f),
        size = 22f + ((t * 0.19f) % 24f),
        phase = (t * 0.618f) % 1f,
        sway = 14f + ((t * 0.23f) % 22f),
        swaySpeed = 4f + ((t * 0.31f) % 5f),
        rotSpeed = 24f + ((t * 0.43f) % 70f),
        initialAngle = (t * 53f) % 360f,
        alpha = 0.35f + ((t * 0.11f) % 0.35f)
    )
}

private val MAPLE_LEAF_PATH = PathParser()
    .parsePathString(
        "m-90 2030 45-863a95 95 0 0 0-111-98l-859 151 116-320a65 65 0 0 0-20-73" +
        "l-941-762 212-99a65 65 0 0 0 34-79l-186-572 542 115a65 65 0 0 0 73-38" +
        "l105-247 423 454a65 65 0 0 0 111-57l-204-1052 327 189a65 65 0 0 0 91-27" +
        "l332-652 332 652a65 65 0 0 0 91 27l327-189-204 1052a65 65 0 0 0 111 57" +
        "l423-454 105 247a65 65 0 0 0 73 38l542-115-186 572a65 65 0 0 0 34 79" +
        "l212 99-941 762a65 65 0 0 0-20 73l116 320-859-151a95 95 0 0 0-111 98" +
        "l45 863z"
    )
    .toPath()
/**
 * The bounds are computed once, because the drawing code needs them every frame.
 */
private val MAPLE_LEAF_BOUNDS = MAPLE_LEAF_PATH.getBounds()

// Swiss cross centered at the origin, spanning [-0.5, 0.5] on both axes
// Arm width = 35% of total size, arm length = 100% of total size
private val SWISS_CROSS_PATH = Path().apply {
    val hw = 0.175f   // half arm width
    val l  = 0.5f     // full arm extent from center
    moveTo(-hw, -l); lineTo( hw, -l)
    lineTo( hw, -hw); lineTo( l,  -hw)
    lineTo( l,   hw); lineTo( hw,  hw)
    lineTo( hw,   l); lineTo(-hw,  l)
    lineTo(-hw,  hw); lineTo(-l,  hw)
    lineTo(-l,  -hw); lineTo(-hw, -hw)
    close()
}


@Composable
fun CanadaBackground(modifier: Modifier = Modifier) {
    var fallPhase by remember { mutableStateOf(0f) }
    var swayPhase by remember { mutableStateOf(0f) }

    LaunchedEffect(Unit) {
        while (true) {
            // At about 20 ticks per second fallPhase grows 0.24 per second, so a leaf with speed
            // 0.25 takes about 1 / 0.06 ≈ 16.7 s to cross the screen.
            fallPhase += 0.012f
            swayPhase += 0.01f
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        Color(0xFFFFFFFF),
                        Color(0xFFFBE9E7),
                        Color(0xFFFFFFFF)
                    )
                )
            )
    ) {
        // Maple leaves fall from sky to ground, each swaying and spinning on its own.
        leafSpecs().forEach { spec ->
            val y = (spec.phase + fallPhase * spec.speed) % 1f
            val x = (spec.x0 + sin(swayPhase * spec.swaySpeed + spec.phase * 6.2831f) * 0.05f) % 1f
            // The height is padded by 2.6 sizes and shifted up by 1.3, so y = 0 puts the leaf
            // above the top edge and y → 1 puts it below the bottom edge. This lets the wrap from
            // 1 back to 0 happen off-screen.
            drawMapleLeaf(
                center = Offset(
                    x * size.width,
                    y * (size.height + spec.size * 2.6f) - spec.size * 1.3f
                ),
                sizePx = spec.size,
                rotationDegrees = spec.initialAngle +
                    spec.rotSpeed * fallPhase * 100f +
                    sin(swayPhase * 1.4f + spec.phase * 3f) * spec.sway,
                color = WorldCupTeal.copy(alpha = spec.alpha)
            )
        }
    }
}

private fun DrawScope.drawMapleLeaf(center: Offset, sizePx: Float, rotationDegrees: Float, color: Color) {
    val ow = MAPLE_LEAF_BOUNDS.right - MAPLE_LEAF_BOUNDS.left
    val oh = MAPLE_LEAF_BOUNDS.bottom - MAPLE_LEAF_BOUNDS.top
    // Scaling by the longer side keeps the whole leaf within a sizePx square.
    val leafSize = maxOf(ow, oh)
    // This guards the division below against an empty path.
    if (leafSize <= 0f) return
    val s = sizePx / leafSize
    withTransform({
        translate(center.x, center.y)
        rotate(rotationDegrees, Offset.Zero)
        scale(s, s, Offset.Zero)
        // This runs first on the path, moving the leaf's bounds center to the origin so the
        // rotation and scale above pivot on the leaf itself.
        translate(-MAPLE_LEAF_BOUNDS.center.x, -MAPLE_LEAF_BOUNDS.center.y)
    }) {
        drawPath(MAPLE_LEAF_PATH, color)
    }
}

// Five-petal sakura blossom centered at the origin
private val SAKURA_PATH = run {
    // Single petal pointing up from center
    val petal = Path().apply {
        moveTo( 0f,  0f)
        cubicTo(-0.3f, -0.2f, -0.22f, -0.72f, -0.10f, -0.82f)
        quadraticTo(0f, -0.68f, 0.10f, -0.82f)
        cubicTo( 0.22f, -0.72f,  0.30f, -0.20f,  0f,  0f)
        close()
    }
    // Rotate to 5 positions around center
    val combined = Path().apply {
        for (i in 0 until 5) {
            val p = Path().also { it.addPath(petal) }
            // 72° is 360 / 5, which spaces the five petals evenly.
            val m = androidx.compose.ui.graphics.Matrix().apply { rotateZ(i * 72f) }
            p.transform(m)
            addPath(p)
        }
    }
    combined
}
private val SAKURA_BOUNDS = SAKURA_PATH.getBounds()

private val SUN_OF_MAY_PATH = Path().apply {
    val spokes = 32
    for (i in 0 until spokes) {
        val r: Float = if (i % 2 == 0) 1f else 0.5f  // 1=tip, 0.5=valley
        // Subtracting π/2 puts spoke 0, a tip, straight up. The 32 spokes alternate tips and
        // valleys, giving 16 rays.
        val angle = (2.0 * Math.PI * i / spokes).toFloat() - (Math.PI / 2.0).toFloat()
        val x = cos(angle) * r
        val y = sin(angle) * r
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}
private val SUN_OF_MAY_BOUNDS = SUN_OF_MAY_PATH.getBounds()
