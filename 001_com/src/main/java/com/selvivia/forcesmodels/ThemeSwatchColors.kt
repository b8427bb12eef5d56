package com.selvivia.forcesmodels

/**
 * A swatch's color slots for one appearance: the three slots [primary],
 * [secondary] and [tertiary], plus an optional [palette] of further named
 * colors. See [hasSurfacePalette].
 */
data class ThemeSwatchColors(
    val primary: String,
    val secondary: String,
    val tertiary: String,
    /** Additional colors keyed by role name; empty by default. */
    val palette: Map<String, String> = emptyMap(),
) {
    /** Whether the palette has any key other than `primary`, `secondary` or `tertiary`. */
    val hasSurfacePalette: Boolean
        get() = palette.keys.any { it != "primary" && it != "secondary" && it != "tertiary" }
}
