package com.selvivia.forcesmodels

/**
 * A theme swatch: color slots for both appearances (`light`/`dark`) plus a
 * display subtitle.
 */
data class ThemeSwatch(
    val id: String,
    val displayName: String,
    val subtitle: String,
    val light: ThemeSwatchColors,
    val dark: ThemeSwatchColors,
    val userInterfaceStyle: String? = null,
) {
    /**
     * True selects the dark colors; false selects the light ones.
     */
    fun colors(darkMode: Boolean): ThemeSwatchColors = if (darkMode) dark else light
}
