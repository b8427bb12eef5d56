/*
 * Turns a theme's layout-type string into a statistics layout and provides it to the composition
 * tree, with Default as the fallback.
 */
package com.selvivia.forcescore.compose.components

import androidx.compose.runtime.compositionLocalOf

enum class StatisticsLayout {
    Default,
    Warhammer40k10thEdition,
    WarhammerAgeOfSigmar4thEdition;

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or any unlisted string gives Default.
         */
        fun forThemeLayoutType(type: String?): StatisticsLayout =
            when (type) {
                "warhammer40k10thEdition" -> Warhammer40k10thEdition
                "warhammerAgeOfSigmar4thEdition" -> WarhammerAgeOfSigmar4thEdition
                else -> Default
            }
    }
}

val LocalStatisticsLayout = compositionLocalOf { StatisticsLayout.Default }
