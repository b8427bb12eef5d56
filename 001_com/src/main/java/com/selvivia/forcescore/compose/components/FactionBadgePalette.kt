package com.selvivia.forcescore.compose.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

import com.selvivia.forcescore.models.KeywordDetectedSnippet

/**
 * Colors for faction badges: the chrome, the glyph tint and the readable
 * label color, plus the secondary colors registered per badge icon.
 */
internal object FactionBadgePalette {

    // icon name -> secondary color, filled by register so composables can read it.
    private var secondaryByIcon: Map<String, Color> = emptyMap()

    /** Record each keyword snippet's secondary color so secondaryFor can find it. */
    fun register(snippets: List<KeywordDetectedSnippet>) {
        // Snippets with no icon name or an unparseable color are dropped. With duplicate icon
        // names the last snippet wins, because toMap keeps the last pair. Each call replaces the
        // whole map.
        secondaryByIcon = snippets
            .mapNotNull { s -> s.imageResourceName?.let { it to parseHex(s.foregroundColor) } }
            .mapNotNull { (k, c) -> c?.let { k to it } }
            .toMap()
    }

    /** Secondary color registered for this badge's icon, or null if none. */
    fun secondaryFor(iconName: String?): Color? = iconName?.let { secondaryByIcon[it] }

    /** Parses an RGB hex string (optionally prefixed with `#`) as an opaque color, or null. */
    fun parseHex(hex: String?): Color? = hex?.let {
        try {
            // Alpha is always forced opaque: "#336699" parses to 0x336699, and the or makes it
            // 0xFF336699.
            Color(it.removePrefix("#").toLong(16) or 0xFF000000)
        } catch (e: Exception) {
            // A parse failure, such as a non-hex digit, yields null instead of throwing.
            null
        }
    }

    /**
     * Badge chrome: the primary darkened slightly, each channel clamped to 0..1.
     */
    fun tintedField(primary: Color): Color = Color(
        red = (primary.red * 0.95f).coerceIn(0f, 1f),
        green = (primary.green * 0.95f).coerceIn(0f, 1f),
        blue = (primary.blue * 0.95f).coerceIn(0f, 1f)
    )

    /**
     * The icon's own tint: 60% primary mixed with 40% secondary.
     */
    fun tintedGlyph(primary: Color, secondary: Color): Color = Color(
        red = primary.red * 0.6f + secondary.red * 0.4f,
        green = primary.green * 0.6f + secondary.green * 0.4f,
        blue = primary.blue * 0.6f + secondary.blue * 0.4f
    )

    /**
     * Readable text/icon color for [color]: near-black on light colors, white otherwise.
     */
    fun contrastOn(color: Color): Color =
        if (color.luminance() > 0.35f) Color(0xFF120E0D) else Color.White
}
