/*
 * Holds an optional color, opacity and bold setting for a unit title, plus preset styles. DEFAULT
 * leaves all three fields null, and the four named presets come in dark and light pairs.
 */
package com.selvivia.forcescore.helpers

/**
 * Style settings for rendering a unit's title.
 */
data class UnitTitleStyle(
    val color: Long?,     // ARGB
    val opacity: Float?,  // 0.0 - 1.0
    val isBold: Boolean?,
) {
    companion object {
        val DEFAULT = UnitTitleStyle(
            color = null,
            opacity = null,
            isBold = null,
        )

        /**
         * Every non-default preset pairs a fully opaque ARGB color with 0.66 opacity and bold
         * text, and only the color differs.
         */
        val LEGENDS_DARK = UnitTitleStyle(
            color = 0xFFFFC107,
            opacity = 0.66f,
            isBold = true,
        )

        val LEGENDS_LIGHT = UnitTitleStyle(
            color = 0xFFF57F17,
            opacity = 0.66f,
            isBold = true,
        )

        val INDEX_DARK = UnitTitleStyle(
            color = 0xFF2196F3,
            opacity = 0.66f,
            isBold = true,
        )

        val INDEX_LIGHT = UnitTitleStyle(
            color = 0xFF1565C0,
            opacity = 0.66f,
            isBold = true,
        )
    }
}
