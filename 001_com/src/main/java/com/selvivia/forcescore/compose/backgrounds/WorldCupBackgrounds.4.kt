package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

// Country backgrounds (Bosnia, Paraguay, Jordan) built on a shared star field
// background with animated drift and twinkle phases.

@Composable
fun BosniaBackground(modifier: Modifier = Modifier) {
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
                // Colors repeat every third index.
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
    // remember keeps both phases across recompositions, so the animation continues instead of
    // restarting at zero.
    val driftPhase = remember { mutableStateOf(0f) }
    val twinklePhase = remember { mutableStateOf(0f) }

    // Advances both animation phases every 50 ms for as long as the composable is active.
    LaunchedEffect(Unit) {
        // Both phases grow without bound and are never wrapped. Drift gains 0.008 per 50 ms tick
        // (0.16 per second) and twinkle gains 0.05 per tick (1.0 per second).
        while (true) {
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
        // The State holders are passed rather than their values, so this lambda itself reads
        // neither phase.
        starFieldDraw(
            starCount = starCount,
            baseRadiusDp = baseRadiusDp,
            radiusStepDp = radiusStepDp,
            spins = spins,
            colorFor = colorFor,
            points = points,
            driftPhase = driftPhase,
            twinklePhase = twinklePhase,
            drawScope = this,
        )
    }
}
