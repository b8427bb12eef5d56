package com.selvivia.forcescore.compose.components

import androidx.compose.ui.graphics.Color

import com.selvivia.forcescore.meta.models.FactionSlice

import kotlin.math.roundToInt

/**
 * A missing or unparseable hexColor falls back to the palette color for this index.
 */
fun FactionSlice.resolvedColor(index: Int): Color =
    hexColor?.let { parseHexColorOrNull(it) } ?: fallbackFactionColor(index)

/** Share formatted to 1 decimal place when < 10%, whole number otherwise. */
fun FactionSlice.formattedShare(): String {
    // For example, a share of 0.0456 gives "4.6%" and 0.1234 gives "12%".
    val pct = share * 100f
    return if (pct < 10f) {
        val rounded = (pct * 10f).roundToInt() / 10f
        "$rounded%"
    } else {
        "${pct.roundToInt()}%"
    }
}

fun fallbackFactionColor(index: Int): Color {
    // The double modulo keeps negative indices in range, so -1 maps to the last of the 8 hues.
    return fallbackPalette[(index % fallbackPalette.size + fallbackPalette.size) % fallbackPalette.size]
}

fun parseHexColorOrNull(hex: String): Color? {
    val clean = hex.removePrefix("#").trim()
    if (clean.length != 6 && clean.length != 8) return null
    // Parsed as a Long because 8 digits such as FF000000 exceed Int.
    val value = clean.toLongOrNull(16) ?: return null
    return if (clean.length == 6) {
        val r = ((value shr 16) and 0xFF) / 255f
        val g = ((value shr 8) and 0xFF) / 255f
        val b = (value and 0xFF) / 255f
        Color(r, g, b)
    } else {
        // The 8-digit form is AARRGGBB, with alpha in the top byte. For example, "80FF0000" is red
        // at about 50% alpha.
        val a = ((value shr 24) and 0xFF) / 255f
        val r = ((value shr 16) and 0xFF) / 255f
        val g = ((value shr 8) and 0xFF) / 255f
        val b = (value and 0xFF) / 255f
        Color(r, g, b, a)
    }
}

// Fallback hues for factions that have no hex color of their own.
private val fallbackPalette = listOf(
    Color(0.42f, 0.62f, 0.86f), // muted blue
    Color(0.90f, 0.62f, 0.35f), // muted orange
    Color(0.45f, 0.75f, 0.55f), // muted green
    Color(0.85f, 0.45f, 0.45f), // muted red
    Color(0.62f, 0.52f, 0.80f), // muted purple
    Color(0.90f, 0.55f, 0.72f), // muted pink
    Color(0.40f, 0.73f, 0.78f), // muted teal
    Color(0.72f, 0.75f, 0.40f), // muted olive
)
