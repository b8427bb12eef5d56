package com.selvivia.forcescore.compose.backgrounds

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// --- BRAZIL ---
private val BrazilBackgroundStarColor = Color(0xFFFFD700)

/**
 * Each country has its own star color constant, all set to the same value, so one country's stars
 * can be recolored without touching the rest.
 */
@Composable
fun BrazilBackground(modifier: Modifier = Modifier) {
    // White sky with a light tint band in the middle
    val brazilSkyColors = listOf(Color.White, Color(0xFFEAF5EC), Color.White)

    // colorFor returns one constant whatever it is given, so every star shares a single color.
    // Brazil and Cabo Verde pass 24 for starCount, and the other backgrounds pass 20.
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
 * Apart from starCount, these backgrounds differ only in the middle tint of their three-stop sky
 * list.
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

    // Curacao uses the same middle tint as Cabo Verde, so starCount is the only difference between
    // the two.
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
