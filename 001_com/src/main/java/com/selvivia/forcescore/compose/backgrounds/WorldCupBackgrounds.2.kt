package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun USABackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFF0A1A3F),
        Color(0xFF0F2150),
        Color(0xFF0A1A3F)
    )
    fun usaColorFor(index: Int): Color {
        // Only remainder 2 is red, so one star in five is red. A negative index gives a negative
        // remainder in Kotlin and falls to else.
        return when (index % 5) {
            0 -> Color.White
            1 -> Color.White
            2 -> Color(0xFFFF0000)
            3 -> Color(0xFFFFFFFF)
            else -> Color.White
        }
    }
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
        // Vertices alternate outer and inner and are PI / points apart, so 5 points give 10
        // vertices 36° apart. Subtracting PI / 2 puts vertex 0, an outer tip, straight above the
        // center when rotationRad is 0, because y grows downward.
        val a = rotationRad - (PI / 2).toFloat() + i * PI.toFloat() / points
        val x = center.x + cos(a) * r
        val y = center.y + sin(a) * r
        if (i == 0) {
            path.moveTo(x, y)
        } else {
            path.lineTo(x, y)
        }
    }
    // Closing joins the last inner vertex back to the first tip.
    path.close()
    drawPath(path, color = color)
}

@Composable
fun MoroccoBackground(
    modifier: Modifier = Modifier
) {
    val skyColors = listOf(
        Color(0xFF6B171C),
        Color(0xFF4E0B0F),
        Color(0xFF6B171C)
    )
    fun moroccoColorFor(index: Int): Color {
        // Two of every three stars are red and the third is white.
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

    fun ghanaColorFor(index: Int): Color {
        // Indices cycle white, gold, dark, white, so half the stars are white.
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

    fun drCongoColorFor(index: Int): Color {
        // Each five-star cycle uses three colours between two white stars.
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
