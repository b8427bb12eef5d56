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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay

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

@Composable
fun JapanBackground(modifier: Modifier = Modifier) {
    var fallPhase by remember { mutableStateOf(0f) }
    var swayPhase by remember { mutableStateOf(0f) }

    /**
     * Keyed on Unit, this loop starts once and is cancelled when the background leaves
     * composition. Each 50 ms tick adds 0.012 to the fall phase, about 0.24 per second.
     */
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
        // The phases are read inside the draw block, so each tick redraws the canvas.
        drawJapanBackground(fallPhase, swayPhase, this)
    }
}

private fun generatePetals(seed: Int): List<Petal> {
    // A fixed seed gives the same 28 petals on every call.
    val rng = java.util.Random(seed.toLong())
    return List(28) {
        // Arguments take successive random draws in order, so reordering them changes every petal.
        // Size ranges 4–10, alpha 0.4–1.0 and rotation speed −60 to 60.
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

@Composable
private fun SunOfMayBackground(
    modifier: Modifier = Modifier,
    topColor: Color,
    midColor: Color,
    sunColor: Color,
) {
    var driftPhase by remember { mutableStateOf(0f) }
    var twinklePhase by remember { mutableStateOf(0f) }

    // The twinkle phase advances five times faster than drift (0.04 against 0.008 per tick).
    LaunchedEffect(Unit) {
        while (true) {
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
        drawSunOfMayBackground(sunColor, driftPhase, twinklePhase, this)
    }
}
