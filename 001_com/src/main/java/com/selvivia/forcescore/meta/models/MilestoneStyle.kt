package com.selvivia.forcescore.meta.models

/**
 * The accent color for the *measuring* milestone state.
 */
object MilestoneStyle {
    /**
     * Hex form of the measuring accent.
     */
    const val MEASURING_HEX = "#F59E0B"

    /**
     * [MEASURING_HEX] as an ARGB [Long] with a fully opaque alpha channel.
     */
    const val MEASURING_ARGB: Long = 0xFFF59E0BL
}
