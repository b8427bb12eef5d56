/*
 * Turns a game system's hex tint into a Compose Color, finding the system either directly or by
 * its enum name.
 */
package com.selvivia.forcescore.compose

import androidx.compose.ui.graphics.Color
import com.selvivia.forcesmodels.GameSystem
import com.selvivia.forcesmodels.GameSystemInfoProvider

/**
 * Returns the brand tint color for this game system, or null if no info is available.
 */
fun GameSystem.tintColor(): Color? {
    val info = GameSystemInfoProvider.infoForGameSystem(this) ?: return null
    return parseGameSystemHexColor(info.tint)
}

/**
 * Reads the first six hex digits after an optional #: "#FF8000" gives red 1.0, green about 0.5,
 * blue 0; fewer than six digits or non-hex text throws.
 */
fun parseGameSystemHexColor(hex: String): Color {
    val h = hex.removePrefix("#")
    val r = h.substring(0, 2).toInt(16) / 255f
    val g = h.substring(2, 4).toInt(16) / 255f
    val b = h.substring(4, 6).toInt(16) / 255f
    return Color(r, g, b)
}

/**
 * Matches the enum name exactly and case-sensitively; null input or an unknown name gives null.
 */
fun gameSystemBrandColor(gameSystemName: String?): Color? {
    if (gameSystemName == null) return null
    val gameSystem = GameSystem.entries.firstOrNull { it.name == gameSystemName }
        ?: return null
    return gameSystem.tintColor()
}
