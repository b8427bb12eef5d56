/*
 * Animated full-screen Compose backgrounds, one public composable per country, each painting a
 * vertical gradient and a field of drifting, fading glyphs: stars, crosses, maple leaves, sakura
 * blossoms or sun shapes. Every background keeps its animation phases in remembered MutableState
 * floats, and a LaunchedEffect loop advances them every 50 ms. The Canvas draw lambda reads those
 * phases, so each tick redraws the glyphs at new positions. Placement comes from the glyph's index
 * through seeds, the LeafSpec table or pseudoRandom, so a glyph keeps its lane, size and colour
 * and moves only with the phases. Most countries share StarFieldBackground or
 * CrossFieldBackground, and file-level Paths are scaled into place by helpers such as
 * drawMapleLeaf, drawCross and drawCenteredPath.
 */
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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.max

/**
 * Per-leaf constants for CanadaBackground. x0 and phase are fractions in [0, 1) of the width and
 * of the fall cycle, size is in raw pixels, speed scales the shared fall phase, swaySpeed drives
 * the horizontal wobble, sway is a rotation wobble in degrees, and alpha sets the leaf's opacity.
 */
private data class LeafSpec(
    val x0: Float, val speed: Float, val size: Float,
    val phase: Float, val sway: Float, val swaySpeed: Float,
    val rotSpeed: Float, val initialAngle: Float, val alpha: Float
)

/**
 * Returns the same 24 specs on every call, because each field is a fixed function of the index.
 * Rebuilding the list per frame therefore never makes leaves jump. For index 3: x0 = (0.411 +
 * 0.11) % 1 = 0.521, speed = 0.18 + 0.213 = 0.393, and size = 22 + 0.57 = 22.57 px.
 */
private fun leafSpecs(): List<LeafSpec> = List(24) { index ->
    // Deterministic pseudo-random spread based on index
    val t = index.toFloat()
    /**
     * Each modulus keeps its field inside a band. For example, alpha stays in [0.35, 0.70) and
     * initialAngle stays in [0, 360).
     */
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

/**
 * Tint for the Canada leaves; each leaf copies it with its own alpha.
 */
private val WorldCupTeal = Color(0xFF00897B)

/**
 * Parsed once at file load into a Path in its own coordinate space. drawMapleLeaf normalises it
 * through MAPLE_LEAF_BOUNDS, so the raw scale of these coordinates never reaches the screen.
 */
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
 * Cached bounds, used to find the leaf's centre and its larger side for scaling.
 */
private val MAPLE_LEAF_BOUNDS = MAPLE_LEAF_PATH.getBounds()

// Swiss cross centered at the origin, spanning [-0.5, 0.5] on both axes
// Arm width = 35% of total size, arm length = 100% of total size
private val SWISS_CROSS_PATH = Path().apply {
    // The twelve points below trace the outline starting at the top arm's left corner and run
    // clockwise on screen, where y grows downward.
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


/**
 * Two remembered phases advance every 50 ms, and the Canvas places each of the 24 LeafSpec leaves
 * from them.
 */
@Composable
fun CanadaBackground(modifier: Modifier = Modifier) {
    // fallPhase grows by 0.012 per tick, or 0.24 per second, without wrapping. Positions wrap with
    // % 1 at draw time.
    var fallPhase by remember { mutableStateOf(0f) }
    var swayPhase by remember { mutableStateOf(0f) }

    // Keyed on Unit, so the loop is launched once per entry into composition and is cancelled with
    // it. delay() is where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            fallPhase += 0.012f
            swayPhase += 0.01f
            delay(50)
        }
    }

    // The background modifier paints the gradient behind the Canvas, so the draw lambda only
    // paints leaves.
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
            // Horizontal sway is ±5% of the width around x0. Adding phase × 2π gives each leaf its
            // own starting point on the sine.
            val x = spec.x0 + sin(swayPhase * spec.swaySpeed + spec.phase * 6.2831f) * 0.05f
            // The vertical range is height + 2.6·size, shifted up by 1.3·size, so a leaf starts
            // fully above the top and leaves fully below. With size 22, y = 0 puts the centre at
            // −28.6 px and y = 1 at height + 28.6 px. For rotation, rotSpeed 24 adds 28.8° per
            // tick, plus a sine wobble of ±sway degrees.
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

/**
 * Normalises the leaf path so that the bounds centre lands on center and the larger bound side
 * measures sizePx.
 */
private fun DrawScope.drawMapleLeaf(center: Offset, sizePx: Float, rotationDegrees: Float, color: Color) {
    val ow = MAPLE_LEAF_BOUNDS.right - MAPLE_LEAF_BOUNDS.left
    val oh = MAPLE_LEAF_BOUNDS.bottom - MAPLE_LEAF_BOUNDS.top
    val leafSize = maxOf(ow, oh)
    // Guards the division below; an empty or degenerate path draws nothing.
    if (leafSize <= 0f) return
    val s = sizePx / leafSize
    // Transforms apply to the path in reverse order. The path is moved so its bounds centre sits
    // at the origin, then scaled, then rotated about the origin, then moved to center. Swapping
    // rotate and the first translate would spin the leaf around the canvas corner instead of its
    // own centre.
    withTransform({
        translate(center.x, center.y)
        rotate(rotationDegrees, Offset.Zero)
        scale(s, s, Offset.Zero)
        translate(-MAPLE_LEAF_BOUNDS.center.x, -MAPLE_LEAF_BOUNDS.center.y)
    }) {
        drawPath(MAPLE_LEAF_PATH, color)
    }
}

// Five-petal sakura blossom centered at the origin
private val SAKURA_PATH = run {
    // Single petal pointing up from center
    val petal = Path().apply {
        // The petal starts and ends at the origin, so its base is the blossom centre. Its tips
        // reach y = −0.82, and the quadratic dips to −0.68 between the two tips at x = ±0.10.
        moveTo( 0f,  0f)
        cubicTo(-0.3f, -0.2f, -0.22f, -0.72f, -0.10f, -0.82f)
        quadraticTo(0f, -0.68f, 0.10f, -0.82f)
        cubicTo( 0.22f, -0.72f,  0.30f, -0.20f,  0f,  0f)
        close()
    }
    // Rotate to 5 positions around center
    val combined = Path().apply {
        // Each pass copies the petal into a fresh Path and rotates the copy by i × 72° about the
        // origin (0°, 72° … 288°), so five petals radiate from the shared base. The original petal
        // is never transformed.
        for (i in 0 until 5) {
            val p = Path().also { it.addPath(petal) }
            val m = androidx.compose.ui.graphics.Matrix().apply { rotateZ(i * 72f) }
            p.transform(m)
            addPath(p)
        }
    }
    // Built once at file load; japanCanvasDraw scales it per petal through drawCenteredPath.
    combined
}
/**
 * Bounds for drawCenteredPath, which centres the blossom on this rectangle rather than on the
 * origin.
 */
private val SAKURA_BOUNDS = SAKURA_PATH.getBounds()

private val SUN_OF_MAY_PATH = Path().apply {
    val spokes = 32
    for (i in 0 until spokes) {
        // Even indices are tips and odd ones are valleys, so 32 vertices give 16 tips, one every
        // 22.5°.
        val r: Float = if (i % 2 == 0) 1f else 0.5f  // 1=tip, 0.5=valley
        // Subtracting π/2 places vertex 0 at (0, −1), straight up on screen.
        val angle = (2.0 * Math.PI * i / spokes).toFloat() - (Math.PI / 2.0).toFloat()
        val x = cos(angle) * r
        val y = sin(angle) * r
        if (i == 0) moveTo(x, y) else lineTo(x, y)
    }
    close()
}
/**
 * Tips fall on each axis (i = 0, 8, 16, 24), so these bounds span [−1, 1] on both axes.
 */
private val SUN_OF_MAY_BOUNDS = SUN_OF_MAY_PATH.getBounds()

/**
 * Dark gradient with 30 spinning stars; base and step of 5 give radii of 5, 10 and 15 dp by depth.
 */
@Composable
fun USABackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFF0A1A3F),
        Color(0xFF0F2150),
        Color(0xFF0A1A3F)
    )
    // Only remainder 2 gives red, so stars 2, 7, 12 and so on are red and the rest are white.
    fun usaColorFor(index: Int): Color {
        return when (index % 5) {
            0 -> Color.White
            1 -> Color.White
            2 -> Color(0xFFFF0000)
            3 -> Color(0xFFFFFFFF)
            else -> Color.White
        }
    }
    // remember keeps the same function reference across recompositions, so StarFieldBackground
    // receives a stable colorFor. spins switches the angle from a small rock to continuous
    // rotation.
    StarFieldBackground(
        modifier = modifier,
        skyColors = skyColors,
        starCount = 30,
        colorFor = remember { ::usaColorFor },
        baseRadiusDp = 5f,
        radiusStepDp = 5f,
        spins = true
    )
}
/**
 * Builds a fresh star path on each call from 2 × points vertices that alternate between the outer
 * and inner radius. rotationRad is in radians.
 */
private fun DrawScope.drawStar(
    center: Offset,
    outerRadius: Float,
    rotationRad: Float,
    color: Color,
    points: Int = 5
) {
    // Inner vertices sit at 0.382 of the outer radius
    val innerRadius = outerRadius * 0.382f
    val path = Path()
    for (i in 0 until points * 2) {
        val r = if (i % 2 == 0) outerRadius else innerRadius
        // Vertex i sits i·π/points around from the top; subtracting π/2 makes vertex 0 point
        // straight up when rotationRad is 0. For points = 5 the step is 36°.
        val a = rotationRad - (PI / 2).toFloat() + i * PI.toFloat() / points
        val x = center.x + cos(a) * r
        val y = center.y + sin(a) * r
        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    path.close()
    drawPath(path, color = color)
}

/**
 * 22 non-spinning stars at the default 6, 12 and 18 dp radii.
 */
@Composable
fun MoroccoBackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFF6B171C),
        Color(0xFF4E0B0F),
        Color(0xFF6B171C)
    )
    // The cycle by index % 3 gives two stars of the first colour for each white one.
    fun moroccoColorFor(index: Int): Color {
        return when (index % 3) {
            0 -> Color(0xFFFF353C)
            1 -> Color(0xFFFF353C)
            2 -> Color(0xFFFFFFFF)
            else -> Color.White
        }
    }

    StarFieldBackground(
        modifier = modifier,
        skyColors = skyColors,
        starCount = 22,
        colorFor = remember { ::moroccoColorFor }
    )
}

@Composable
fun GhanaBackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFFFFFFFF),
        Color(0xFFEAF4EC),
        Color(0xFFFFFFFF)
    )

    // Four-step colour cycle in which remainders 0 and 3 are white.
    fun ghanaColorFor(index: Int): Color {
        return when (index % 4) {
            0 -> Color(0xFFFFFFFF)
            1 -> Color(0xFFFCB61C)
            2 -> Color(0xFF1C1A0C)
            3 -> Color(0xFFFFFFFF)
            else -> Color.White
        }
    }

    StarFieldBackground(
        modifier = modifier,
        skyColors = skyColors,
        starCount = 20,
        colorFor = remember { ::ghanaColorFor }
    )
}

@Composable
fun SenegalBackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFFFFFFFF),
        Color(0xFFE9F4EC),
        Color(0xFFFFFFFF)
    )

    // Four-step colour cycle in which remainders 0 and 3 are white.
    fun senegalColorFor(index: Int): Color {
        return when (index % 4) {
            0 -> Color(0xFFFFFFFF)
            1 -> Color(0xFFEA9117)
            2 -> Color(0xFF14A715)
            3 -> Color(0xFFFFFFFF)
            else -> Color.White
        }
    }

    StarFieldBackground(
        modifier = modifier,
        skyColors = skyColors,
        starCount = 20,
        colorFor = remember { ::senegalColorFor }
    )
}

@Composable
fun DRCongoBackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFFFFFFFF),
        Color(0xFFE4F0FB),
        Color(0xFFFFFFFF)
    )

    // Five-step colour cycle in which remainders 0 and 4 are white.
    fun drCongoColorFor(index: Int): Color {
        return when (index % 5) {
            0 -> Color(0xFFFFFFFF)
            1 -> Color(0xFFE72A63)
            2 -> Color(0xFF00A4CC)
            3 -> Color(0xFF0E1F1E)
            4 -> Color(0xFFFFFFFF)
            else -> Color.White
        }
    }

    StarFieldBackground(
        modifier = modifier,
        skyColors = skyColors,
        starCount = 20,
        colorFor = remember { ::drCongoColorFor }
    )
}

// --- BRAZIL ---
private val BrazilBackgroundStarColor = Color(0xFFFFD700)

@Composable
fun BrazilBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val brazilSkyColors = listOf(Color.White, Color(0xFFEAF5EC), Color.White)

    // colorFor ignores the index, so all 24 stars share one colour and differ only in size, alpha
    // and motion.
    StarFieldBackground(
        modifier = modifier,
        skyColors = brazilSkyColors,
        starCount = 24,
        colorFor = { BrazilBackgroundStarColor }
    )
}

// --- AUSTRALIA ---
private val AustraliaBackgroundStarColor = Color(0xFFFFD700)

/**
 * Same single-colour pattern as BrazilBackground, with 20 stars and its own middle tint.
 */
@Composable
fun AustraliaBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val australiaSkyColors = listOf(Color.White, Color(0xFFEAF4EC), Color.White)

    StarFieldBackground(
        modifier = modifier,
        skyColors = australiaSkyColors,
        starCount = 20,
        colorFor = { AustraliaBackgroundStarColor }
    )
}

// --- NEW ZEALAND ---
private val NewZealandBackgroundStarColor = Color(0xFFFFD700)

@Composable
fun NewZealandBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val newZealandSkyColors = listOf(Color.White, Color(0xFFEAEEF6), Color.White)

    StarFieldBackground(
        modifier = modifier,
        skyColors = newZealandSkyColors,
        starCount = 20,
        colorFor = { NewZealandBackgroundStarColor }
    )
}

// --- PANAMA ---
private val PanamaBackgroundStarColor = Color(0xFFFFD700)

@Composable
fun PanamaBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val panamaSkyColors = listOf(Color.White, Color(0xFFEAEFF6), Color.White)

    StarFieldBackground(
        modifier = modifier,
        skyColors = panamaSkyColors,
        starCount = 20,
        colorFor = { PanamaBackgroundStarColor }
    )
}

// --- CURACAO ---
private val CuracaoBackgroundStarColor = Color(0xFFFFD700)

@Composable
fun CuracaoBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val curacaoSkyColors = listOf(Color.White, Color(0xFFE9EEF8), Color.White)

    StarFieldBackground(
        modifier = modifier,
        skyColors = curacaoSkyColors,
        starCount = 20,
        colorFor = { CuracaoBackgroundStarColor }
    )
}

// --- CABO VERDE ---
private val CaboVerdeBackgroundStarColor = Color(0xFFFFD700)

@Composable
fun CaboVerdeBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val caboVerdeSkyColors = listOf(Color.White, Color(0xFFE9EEF8), Color.White)

    StarFieldBackground(
        modifier = modifier,
        skyColors = caboVerdeSkyColors,
        starCount = 24,
        colorFor = { CaboVerdeBackgroundStarColor }
    )
}

// Country backgrounds (Bosnia, Paraguay, Jordan) built on a shared star field
// background with animated drift and twinkle phases.

@Composable
fun BosniaBackground(modifier: Modifier = Modifier) {
    // 22 stars cycling through three colours by index % 3.
    StarFieldBackground(
        modifier = modifier,
        skyColors = listOf(
            Color(0xFFFFFFFF),
            Color(0xFFE9EDF8),
            Color(0xFFFFFFFF),
        ),
        starCount = 22,
        colorFor = { index ->
            when (index % 3) {
                0 -> Color(0xFF002395)
                1 -> Color(0xFFFECB00)
                else -> Color(0xFFFFFFFF)
            }
        },
    )
}

@Composable
fun ParaguayBackground(modifier: Modifier = Modifier) {
    StarFieldBackground(
        modifier = modifier,
        skyColors = listOf(
            Color(0xFFFFFFFF),
            Color(0xFFF6EBEA),
            Color(0xFFFFFFFF),
        ),
        starCount = 20,
        colorFor = { index ->
            when (index % 3) {
                0 -> Color(0xFFD52B1E)
                1 -> Color(0xFFFFE000)
                else -> Color(0xFF0038A8)
            }
        },
    )
}

@Composable
fun JordanBackground(modifier: Modifier = Modifier) {
    // points = 7 gives seven-pointed stars: 14 vertices with a step of π/7, about 25.7°.
    StarFieldBackground(
        modifier = modifier,
        skyColors = listOf(
            Color(0xFFFFFFFF),
            Color(0xFFF6ECEC),
            Color(0xFFFFFFFF),
        ),
        starCount = 18,
        points = 7,
        colorFor = { index ->
            when (index % 3) {
                0 -> Color(0xFF007A3D)
                1 -> Color(0xFFCE1126)
                else -> Color(0xFFFFFFFF)
            }
        },
    )
}

/**
 * Owns the drift and twinkle phases and forwards them, with the per-country settings, to
 * starFieldCanvasDraw on every draw.
 */
@Composable
private fun StarFieldBackground(
    modifier: Modifier = Modifier,
    skyColors: List<Color>,
    starCount: Int,
    baseRadiusDp: Float = 6f,
    radiusStepDp: Float = 6f,
    spins: Boolean = false,
    points: Int = 5,
    colorFor: (Int) -> Color,
) {
    // The MutableState objects themselves are passed down, so the reads happen inside the draw
    // lambda. A change then invalidates drawing without recomposing this function.
    val driftPhase = remember { mutableStateOf(0f) }
    val twinklePhase = remember { mutableStateOf(0f) }

    // Advances both animation phases every 50 ms for as long as the composable is active.
    LaunchedEffect(Unit) {
        while (true) {
            // Drift moves slowly (0.16 per second) and sets position and spin. Twinkle moves 6.25
            // times faster and sets only alpha.
            driftPhase.value += 0.008f
            twinklePhase.value += 0.05f
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(skyColors))
    ) {
        starFieldCanvasDraw(
            starCount = starCount,
            baseRadiusDp = baseRadiusDp,
            radiusStepDp = radiusStepDp,
            spins = spins,
            colorFor = colorFor,
            points = points,
            driftPhase = driftPhase,
            twinklePhase = twinklePhase,
        )
    }
}

// ─── Switzerland ──────────────────────────────────────────────────────────
// Red field colours and a centred Greek cross.

@Composable
fun SwitzerlandBackground(modifier: Modifier = Modifier) {
    // The cross is two 1 × 0.32 rectangles in the unit square. remember keeps this lambda
    // identical across recompositions, which matters because CrossFieldBackground keys its
    // remembered Path on it.
    CrossFieldBackground(
        modifier   = modifier,
        colorFor   = SwitzerlandBackgroundWhite,
        skyColors  = listOf(Color(0xFFAE0E16), Color(0xFF9E0710), Color(0xFFAE0E16)),
        crossShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.16f, 0.5f, 0.16f))
                addRect(Rect(-0.16f, -0.5f, 0.16f, 0.5f))
            }
        }
    )
}

// Draws a unit-sized cross path around [center], rotated by [rotationDegrees]
// and scaled up to [sizePx].
private fun DrawScope.drawCross(
    path: Path,
    center: Offset,
    sizePx: Float,
    rotationDegrees: Float,
    color: Color
) {
    // As in drawMapleLeaf, the path is scaled about the origin, then rotated and moved. A path
    // spanning [−0.5, 0.5] therefore ends up sizePx across and centred on center.
    withTransform({
        translate(center.x, center.y)
        rotate(rotationDegrees, Offset.Zero)
        scale(sizePx, sizePx, Offset.Zero)
    }) {
        drawPath(path, color)
    }
}

// ─── England ──────────────────────────────────────────────────────────────
// White field colours and a centred St. George's cross.

@Composable
fun EnglandBackground(modifier: Modifier = Modifier) {
    // The arms are 0.2 of the unit width, over a white gradient.
    CrossFieldBackground(
        modifier   = modifier,
        colorFor   = EnglandBackgroundColor,
        skyColors  = listOf(Color(0xFFFFFFFF), Color(0xFFFBEAEB), Color(0xFFFFFFFF)),
        crossShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.1f, 0.5f, 0.1f))
                addRect(Rect(-0.1f, -0.5f, 0.1f, 0.5f))
            }
        }
    )
}

// ─── Scotland ─────────────────────────────────────────────────────────────
// Blue field colours and a cross turned by 45° (saltire).

@Composable
fun ScotlandBackground(modifier: Modifier = Modifier) {
    // An extraRotationDegrees of 45 is added to every glyph's small tilt, turning the plus into an
    // X.
    CrossFieldBackground(
        modifier        = modifier,
        colorFor        = ScotlandBackgroundWhite,
        skyColors       = listOf(Color(0xFF0065BD), Color(0xFF00509E), Color(0xFF0065BD)),
        extraRotationDegrees = 45f,
        crossShape      = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.08f, 0.5f, 0.08f))
                addRect(Rect(-0.08f, -0.5f, 0.08f, 0.5f))
            }
        }
    )
}

// ─── Norway ───────────────────────────────────────────────────────────────
// Red field colours and a Nordic cross with a smaller inner cross at 60% size.

@Composable
fun NorwayBackground(modifier: Modifier = Modifier) {
    // nordic = true sends drawCrossField to drawNordicCross, which draws bars from its 22 × 16
    // grid rather than crossPath. innerColorFor adds the narrower inner bars.
    CrossFieldBackground(
        modifier   = modifier,
        colorFor   = NorwayBackgroundWhite,
        innerColorFor = NorwayBackgroundColor,
        skyColors  = listOf(Color(0xFFBA0C2F), Color(0xFFA30A28), Color(0xFFBA0C2F)),
        nordic     = true,
        crossShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.16f, 0.5f, 0.16f))
                addRect(Rect(-0.16f, -0.5f, 0.16f, 0.5f))
            }
        }
    )
}

// ─── Sweden ───────────────────────────────────────────────────────────────
// Blue field colours and a Nordic cross.

@Composable
fun SwedenBackground(modifier: Modifier = Modifier) {
    // Nordic layout without innerColorFor, so only the outer bars are drawn.
    CrossFieldBackground(
        modifier   = modifier,
        colorFor   = SwedenBackgroundColor,
        skyColors  = listOf(Color(0xFF006AA7), Color(0xFF005691), Color(0xFF006AA7)),
        nordic     = true,
        crossShape = remember<Path.() -> Unit> {
            {
                addRect(Rect(-0.5f, -0.12f, 0.5f, 0.12f))
                addRect(Rect(-0.12f, -0.5f, 0.12f, 0.5f))
            }
        }
    )
}

/**
 * Builds the cross Path, runs the drift and pulse phases, and hands plain phase values to
 * drawCrossField on each draw.
 */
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
    crossShape: Path.() -> Unit = {},
    colorFor: (Int) -> Color
) {
    // Rebuilt only when the crossShape lambda changes identity.
    val crossPath = remember(crossShape) { Path().apply(crossShape) }
    val driftPhase = remember { mutableStateOf(0f) }
    val pulsePhase = remember { mutableStateOf(0f) }

    // Per tick, drift grows by 0.009 and pulse by 0.04. Both are read as .value inside the Canvas
    // lambda, so only drawing reruns.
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
            crossPath = crossPath,
            driftPhase = driftPhase.value,
            pulsePhase = pulsePhase.value
        )
    }
}

// A fixed value in [0, 1) for each seed, so a glyph keeps its place and size from frame to frame.
private fun pseudoRandom(seed: Int): Float {
    // Taking the fraction with floor keeps the result in [0, 1) even when the sine is negative:
    // for x = −2.3, x − floor(x) = 0.7.
    val x = sin(seed * 12.9898f) * 43758.547f
    return x - kotlin.math.floor(x)
}

/**
 * Places crossCount crosses from pseudoRandom draws keyed on the index. Between frames only the
 * vertical position and the alpha pulse change.
 */
private fun DrawScope.drawCrossField(
    crossCount: Int,
    baseSizeDp: Float,
    sizeStepDp: Float,
    extraRotationDegrees: Float,
    glyphAlphaScale: Float,
    nordic: Boolean,
    colorFor: (Int) -> Color,
    innerColorFor: ((Int) -> Color)?,
    crossPath: Path,
    driftPhase: Float,
    pulsePhase: Float
) {
    // The seed steps by 61 per index, and each attribute adds its own offset (5, 11, 19, 23, 29),
    // so every glyph and attribute draws a separate value.
    repeat(crossCount) { index ->
        val seed = index * 61 + 17
        val x = pseudoRandom(seed + 5)
        val y = pseudoRandom(seed + 11)
        // Adding driftPhase and wrapping with % 1 scrolls every cross downward by 0.009 of the
        // height per tick. A cross leaving the bottom reappears at the top: for drift 0.3 and y
        // 0.8, (1.1 % 1) puts it at 0.1 of the height.
        val driftY = ((y + driftPhase) % 1f) * size.height
        // Size is baseSizeDp plus up to sizeStepDp, so 16 to 28 dp with the defaults, converted to
        // pixels.
        val sizePx = (baseSizeDp + (pseudoRandom(seed + 19) * sizeStepDp)).dp.toPx()
        // Base alpha is 0.05 to 0.14. It is multiplied by a factor that is 1 when glyphAlphaScale
        // is 1, and by a pulse between 0.86 and 1.0. The pulse phase is offset by the seed, so
        // crosses do not pulse together.
        val alpha = (0.05f + (pseudoRandom(seed + 23) * 0.09f)) *
            (1f + (glyphAlphaScale - 1f) * pseudoRandom(seed + 29)) *
            (0.86f + (0.14f * (0.5f + (0.5f * kotlin.math.sin(pulsePhase + seed)))))
        // The tilt (seed % 7) − 3 is fixed per glyph, between −3° and 3°: index 0 has seed 17 and
        // tilt 0°, index 1 has seed 78 and tilt −2°. In the nordic branch, innerColorFor, if set,
        // colours the inner bars with the same alpha.
        if (nordic) {
            drawNordicCross(
                center = Offset(x * size.width, driftY),
                sizePx = sizePx,
                rotationDegrees = (seed % 7) - 3f + extraRotationDegrees,
                armColor = colorFor(index).copy(alpha = alpha),
                innerColor = innerColorFor?.invoke(index)?.copy(alpha = alpha)
            )
        } else {
            drawCross(
                path = crossPath,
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
    // Height is sizePx and width is 22/16 of it, so unitX and unitY both equal sizePx / 16. For
    // sizePx 16 each is 1 px.
    val height = sizePx
    val width = sizePx * 22f / 16f
    val unitX = width / 22f
    val unitY = height / 16f
    val drawContext = drawContext
    val previousSize = drawContext.size
    // The transform is applied straight to the draw context. Saving before it and restoring in
    // finally undoes the translate and rotate even if a draw throws, and the saved size is written
    // back too.
    drawContext.canvas.save()
    try {
        drawContext.transform.translate(center.x, center.y)
        drawContext.transform.rotate(rotationDegrees, Offset.Zero)
        // The vertical arm covers columns 6 to 10 over the full height, and the horizontal arm
        // covers rows 6 to 10 over the full width. The crossing is vertically centred but sits
        // left of centre, 6 units from the left edge and 12 from the right. Only the bars are
        // drawn; the rest stays transparent.
        drawNordicBar(this, unitX, width, unitY, height, 6f, 0f, 4f, 16f, armColor)
        drawNordicBar(this, unitX, width, unitY, height, 0f, 6f, 22f, 4f, armColor)
        if (innerColor != null) {
            // Inner bars are 2 units wide at columns 7 to 9 and rows 7 to 9, centred in the arm
            // bars and drawn over them.
            drawNordicBar(this, unitX, width, unitY, height, 7f, 0f, 2f, 16f, innerColor)
            drawNordicBar(this, unitX, width, unitY, height, 0f, 7f, 22f, 2f, innerColor)
        }
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
}

/**
 * Converts a bar given in grid units into pixels relative to the flag's centre. With width 22 and
 * unitX 1, xUnits 6 gives a left edge at −11 + 6 = −5.
 */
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

// --- Japan: Falling Sakura Petals ---

private data class Petal(
    val startX: Float,
    val startY: Float,
    val size: Float,
    val speed: Float,
    val swayAmount: Float,
    val swaySpeed: Float,
    val rotation: Float,
    val rotationSpeed: Float,
    val alpha: Float,
)

/**
 * Fall and sway phases tick every 50 ms, and japanCanvasDraw reads them as states inside the draw
 * lambda.
 */
@Composable
fun JapanBackground(modifier: Modifier = Modifier) {
    val fallPhaseState = remember { mutableStateOf(0f) }
    val swayPhaseState = remember { mutableStateOf(0f) }
    /**
     * These delegates write through to the same MutableState objects that are passed to
     * japanCanvasDraw.
     */
    var fallPhase by fallPhaseState
    var swayPhase by swayPhaseState

    LaunchedEffect(Unit) {
        while (true) {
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
                        Color(0xFFFDEEF3),
                        Color(0xFFFFFFFF),
                    )
                )
            )
    ) {
        japanCanvasDraw(fallPhaseState, swayPhaseState)
    }
}

/**
 * A seeded java.util.Random means the same seed always yields the same 28 petals. startX and
 * startY fall in [0, 1), size in 4 to 10, rotationSpeed in −60 to 60, and alpha in 0.4 to 1.0.
 * Reordering the fields changes which random draw feeds each one.
 */
private fun generatePetals(seed: Int): List<Petal> {
    val rng = java.util.Random(seed.toLong())
    return List(28) {
        Petal(
            startX = rng.nextFloat(),
            startY = rng.nextFloat(),
            size = 4f + rng.nextFloat() * 6f,
            speed = 0.008f + rng.nextFloat() * 0.018f,
            swayAmount = 0.01f + rng.nextFloat() * 0.04f,
            swaySpeed = 0.5f + rng.nextFloat() * 1.5f,
            rotation = rng.nextFloat() * 360f,
            rotationSpeed = -60f + rng.nextFloat() * 120f,
            alpha = 0.4f + rng.nextFloat() * 0.6f,
        )
    }
}

// --- Argentina/Uruguay: Sun of May ---

@Composable
fun ArgentinaBackground(modifier: Modifier = Modifier) {
    SunOfMayBackground(
        modifier = modifier,
        topColor = Color(0xFFCDE7F5),
        midColor = Color(0xFFAFD6EF),
        sunColor = Color(0xFFF6B40E),
    )
}

@Composable
fun UruguayBackground(modifier: Modifier = Modifier) {
    SunOfMayBackground(
        modifier = modifier,
        topColor = Color(0xFFAEC9E6),
        midColor = Color(0xFF88AEDA),
        sunColor = Color(0xFFFCD116),
    )
}

/**
 * Paints a top–mid–top gradient from the given colours and passes the drift and twinkle phases as
 * states to sunOfMayCanvasDraw.
 */
@Composable
private fun SunOfMayBackground(
    modifier: Modifier = Modifier,
    topColor: Color,
    midColor: Color,
    sunColor: Color,
) {
    val driftPhaseState = remember { mutableStateOf(0f) }
    val twinklePhaseState = remember { mutableStateOf(0f) }
    var driftPhase by driftPhaseState
    var twinklePhase by twinklePhaseState

    LaunchedEffect(Unit) {
        while (true) {
            // Drift grows by 0.008 and twinkle by 0.04 per tick.
            driftPhase += 0.008f
            twinklePhase += 0.04f
            delay(50)
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(topColor, midColor, topColor)
                )
            )
    ) {
        sunOfMayCanvasDraw(sunColor, driftPhaseState, twinklePhaseState)
    }
}

// Draws the path scaled so its largest side spans targetSize, rotated and centered on center.
private fun DrawScope.drawCenteredPath(
    path: Path,
    sourceBounds: Rect,
    center: Offset,
    targetSize: Float,
    rotationDegrees: Float,
    color: Color
) {
    val largestSide = max(sourceBounds.width, sourceBounds.height)
    // Guards the scale division; a zero-size path is not drawn.
    if (largestSide <= 0f) return

    val scale = targetSize / largestSide
    val drawContext = this.drawContext
    val previousSize = drawContext.size
    // Saving before touching drawContext.transform keeps this glyph's translate, rotate and scale
    // from reaching later glyphs. The finally block restores the canvas even on failure.
    drawContext.canvas.save()
    try {
        // Read in reverse, as in drawMapleLeaf: the bounds centre moves to the origin, is scaled
        // so the larger side equals targetSize, is rotated, then moves to center.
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
 * Getter and setter overloads around a MutableState. drawCanadaMapleLeaves reads its phases
 * through the getter form.
 */
private fun canadaFallPhase(fallPhase: MutableState<Float>): Float = fallPhase.value

private fun canadaFallPhase(fallPhase: MutableState<Float>, value: Float) {
    fallPhase.value = value
}

private fun canadaSwayPhase(swayPhase: MutableState<Float>): Float = swayPhase.value

private fun canadaSwayPhase(swayPhase: MutableState<Float>, value: Float) {
    swayPhase.value = value
}

/**
 * Read and write pairs for the star field phases, with the same shape as the Canada pair.
 */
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
    // Same placement arithmetic as drawNordicBar, written as a DrawScope extension: topLeft is the
    // grid position times the unit size, minus half the flag.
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

/**
 * Draws 14 leaves in three layers; layer = idx % 3 sets size (22, 36 or 50 dp), speed and sway
 * width. Larger leaves fall faster and are more opaque.
 */
private fun DrawScope.drawCanadaMapleLeaves(
    fallPhase: MutableState<Float>,
    swayPhase: MutableState<Float>
) {
    val leafCount = 14
    repeat(leafCount) { idx ->
        val seed = (idx * 7 + 13).toFloat()
        val layer = idx % 3
        val leafSize = (22f + layer * 14f).dp.toPx()
        val speed = 0.4f + layer * 0.3f
        // seed × 0.13 mod 1 spreads the lanes: idx 0 has seed 13 and a lane at 0.69 of the width.
        val baseX = ((seed * 0.13f) % 1f) * size.width
        // Sway is in raw pixels: ±(24 + 10·layer) from the sway phase, plus ±12 from the fall
        // phase.
        val x = baseX +
            sin(canadaSwayPhase(swayPhase) * 2f + seed * 0.5f) * (24f + layer * 10f) +
            sin(canadaFallPhase(fallPhase) * 3f + seed) * 12f
        // The offset seed × 60 spreads the start heights. Wrapping over height + 120 and
        // subtracting 60 lets a leaf enter 60 px above the top and leave 60 px below. For idx 0,
        // (13 × 0.3) % 0.4 = 0.3, so speed is 0.4 × 1.1 = 0.44 and y moves about 96.8 px per unit
        // of fall phase.
        val y = ((canadaFallPhase(fallPhase) * 220f * (speed * (0.8f + ((seed * 0.3f) % 0.4f))) +
            seed * 60f) % (size.height + 120f)) - 60f
        // Radians to degrees
        val rotation = (canadaFallPhase(fallPhase) * (0.8f + ((seed * 1f) % 1f)) + seed) * 57.2958f
        // Alpha grows with layer (0.35, 0.53, 0.71) and pulses between 0.8 and 1.0 of that.
        // coerceIn keeps copy() in range.
        val alpha = (0.35f + layer * 0.18f) * (0.8f + 0.2f * sin(canadaFallPhase(fallPhase) * 2f + seed))
        // Every fourth leaf (idx 0, 4, 8, 12) uses the first tint.
        val tint = if (idx % 4 == 0) Color(0xFFA6192E) else Color(0xFFD52B1E)
        drawMapleLeaf(
            center = Offset(x, y),
            sizePx = leafSize,
            rotationDegrees = rotation,
            color = tint.copy(alpha = alpha.coerceIn(0f, 1f))
        )
    }
}

// Canvas drawing for the drifting star, cross, petal and sun fields of the world cup
// backgrounds. The shape helpers (drawStar, drawCross, drawNordicCross, drawCenteredPath)
// are DrawScope extensions declared elsewhere in this file.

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
    // Recomputes every star's position from its index and the phases on each frame; nothing is
    // cached between frames.
    for (index in 0 until starCount) {
        val seed = (index * 7 + 13).toFloat()
        // depth = index % 3 picks one of three layers, and a higher depth gives bigger, faster and
        // more opaque stars.
        val depth = index % 3
        // The radius is in dp, converted for the current density. The defaults give 6, 12 and 18
        // dp.
        val radius = Dp(baseRadiusDp + depth * radiusStepDp).toPx()
        val speed = 0.3f + depth * 0.25f
        val laneX = ((seed * 0.13f) % 1f) * size.width
        val x = laneX + sin(driftPhase.value * 1.5f + seed * 0.5f) * (17f + depth * 8f)
        // For index 0: seed 13, (13 × 0.3) % 0.4 = 0.3, and speed 0.3 × 1.1 = 0.33. y then
        // advances 57.75 px per unit of drift, about 0.46 px per tick, from a 754 px start offset.
        // Wrapping over height + 100 and subtracting 50 leaves a 50 px margin above and below.
        val y = ((driftPhase.value * 175f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) + seed * 58f) %
            (size.height + 100f)) - 50f
        // Both branches give radians for drawStar. When spinning, the rate is 0.4 + seed % 0.6
        // (0.8 for seed 13) and seed sets a fixed start angle. Otherwise the star rocks by ±0.18
        // rad, about ±10°.
        val angle = if (spins) {
            driftPhase.value * (0.4f + (seed % 0.6f)) + seed
        } else {
            sin(driftPhase.value * 1.2f + seed) * 0.18f
        }
        // twinkle runs from 0.44 to 1.0, so a depth-2 star's alpha ranges from 0.36 to 0.81.
        val twinkle = 0.72f + sin(twinklePhase.value + seed) * 0.28f
        val alpha = ((0.45f + depth * 0.18f) * twinkle).coerceIn(0f, 1f)
        drawStar(
            Offset(x, y), radius, angle,
            colorFor(index).copy(alpha = alpha), points,
        )
    }
}

/**
 * Lays out crosses the way the star field lays out stars: three depth layers, lane and start
 * offset from the seed, and alpha pulsing with pulsePhase. The non-nordic branch always draws
 * SWISS_CROSS_PATH.
 */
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
        // The angle is in degrees: the extra rotation plus a ±8° rock.
        val angle = extraRotationDegrees + sin(driftPhase.value * 1.2f + seed) * 8f
        // The pulse factor runs from 0.6 to 1.0. glyphAlphaScale multiplies the whole product
        // before coerceIn, so a scale above 1 can saturate at full opacity.
        val alpha = ((0.4f + depth * 0.18f) *
            (0.8f + sin(pulsePhase.value + seed) * 0.2f) * glyphAlphaScale).coerceIn(0f, 1f)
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
        // Petal sizes are 16, 26 and 36 dp by depth.
        val sizePx = Dp(16f + depth * 10f).toPx()
        val speed = 0.4f + depth * 0.3f
        val laneX = ((seed * 0.13f) % 1f) * size.width
        // Sideways sway plus a quicker wobble driven by the fall phase.
        val x = laneX + sin(swayPhase.value * 2f + seed * 0.5f) * (24f + depth * 10f) +
            sin(fallPhase.value * 3f + seed) * 12f
        // For index 0, speed is 0.4 × 1.1 = 0.44, so y moves 88 px per unit of fall phase, about
        // 1.06 px per tick. In the rotation below, seed % 1 is 0 because seed is a whole number,
        // so petals turn 0.8 rad (about 45.8°) per unit of fall phase.
        val y = ((fallPhase.value * 200f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) +
            seed * 60f) % (size.height + 120f)) - 60f
        // Radians converted to degrees.
        val rotation = (fallPhase.value * (0.8f + (seed % 1f)) + seed) * 57.2958f
        // Alpha is 0.35, 0.53 or 0.71 by depth, with a pulse between 0.70 and 1.0 of that.
        val alpha = ((0.35f + depth * 0.18f) * (0.85f + sin(fallPhase.value * 2f + seed) * 0.15f))
            .coerceIn(0f, 1f)
        // Every fourth petal uses the deeper pink.
        val baseColor = if (index % 4 == 0) Color(0xFFF48FB1) else Color(0xFFFBC4D2)
        // Each blossom is sized so the larger side of SAKURA_BOUNDS equals sizePx.
        drawCenteredPath(SAKURA_PATH, SAKURA_BOUNDS, Offset(x, y), sizePx, rotation, baseColor.copy(alpha = alpha))
    }
}

private fun DrawScope.sunOfMayCanvasDraw(
    sunColor: Color,
    driftPhase: MutableState<Float>,
    twinklePhase: MutableState<Float>,
) {
    // Draws 14 suns in three layers of 28, 44 and 60 dp.
    val sunCount = 14
    for (index in 0 until sunCount) {
        val seed = (index * 7 + 13).toFloat()
        val depth = index % 3
        val sizePx = Dp(28f + depth * 16f).toPx()
        val speed = 0.3f + depth * 0.25f
        val laneX = ((seed * 0.13f) % 1f) * size.width
        val x = laneX + sin(driftPhase.value * 1.5f + seed * 0.5f) * (20f + depth * 10f)
        // The start offset is seed × 70. Wrapping over height + 140 and subtracting 70 gives 70 px
        // margins, enough for the largest suns to enter and leave off screen.
        val y = ((driftPhase.value * 150f * (speed * (0.8f + (seed * 0.3f) % 0.4f)) +
            seed * 70f) % (size.height + 140f)) - 70f
        // Rotation is in degrees: 25° per unit of drift, or 0.2° per tick. seed × 13 staggers the
        // starting angles.
        val rotation = driftPhase.value * 25f + seed * 13f
        // Alpha is 0.30, 0.46 or 0.62 by depth, with a twinkle factor between 0.70 and 1.0.
        val alpha = ((0.3f + depth * 0.16f) * (0.85f + sin(twinklePhase.value + seed) * 0.15f))
            .coerceIn(0f, 1f)
        drawCenteredPath(
            SUN_OF_MAY_PATH, SUN_OF_MAY_BOUNDS, Offset(x, y), sizePx, rotation,
            sunColor.copy(alpha = alpha),
        )
    }
}
