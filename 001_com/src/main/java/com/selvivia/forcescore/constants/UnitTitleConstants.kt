package com.selvivia.forcescore.constants

import com.selvivia.forcesmodels.GameSystem

/**
 * Constants for unit title formatting and styling
 */
object UnitTitleConstants {

    /**
     * Color constants for different unit title types (ARGB format)
     */
    object Colors {
        // [Legends] - Amber/Orange
        const val LEGENDS_DARK = 0xFFFFC107L
        /**
         * These are Long, because ARGB values with a full alpha byte overflow Int.
         */
        const val LEGENDS_LIGHT = 0xFFF57F17L

        // [Index] - Blue
        const val INDEX_DARK = 0xFF2196F3L
        const val INDEX_LIGHT = 0xFF1565C0L
    }

    /**
     * Text patterns to detect in unit titles
     */
    object Patterns {
        /**
         * The brackets are part of the text, so the bare word alone is not the pattern.
         */
        const val LEGENDS = "[Legends]"
        const val INDEX = "[Index]"
    }

    /**
     * Opacity values for different title variants
     */
    object Opacity {
        const val DEFAULT = 1.0f
        /**
         * 0.66 is about two thirds of the DEFAULT opacity of 1.0.
         */
        const val LEGENDS = 0.66f
        const val INDEX = 0.66f
    }

    /**
     * Game system filtering configuration for title coloring
     */
    object GameSystemFilters {
        /**
         * Game systems that should use LEGENDS color and opacity treatment
         */
        val LEGENDS_SYSTEMS = setOf(
            GameSystem.warhammer40k10thEdition
        )

        /**
         * Game systems that should use INDEX color and opacity treatment
         */
        val INDEX_SYSTEMS: Set<GameSystem>? = null // Currently only supporting Legends
    }
}
