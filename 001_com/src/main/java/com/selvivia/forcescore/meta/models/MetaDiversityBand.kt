/*
 * Maps an integer score onto four labelled bands, each carrying a display colour as a hex string.
 */
package com.selvivia.forcescore.meta.models

enum class MetaDiversityBand(val label: String, val hexColor: String) {
    VERY_DIVERSE("Very Diverse", "#10B981"),
    HEALTHY("Healthy", "#3B82F6"),
    MODERATE("Moderate", "#F59E0B"),
    CONCENTRATED("Concentrated", "#EF4444");

    companion object {
        /**
         * Checks run top-down, so 79 yields HEALTHY and any negative score falls to CONCENTRATED.
         */
        fun forScore(score: Int): MetaDiversityBand = when {
            score >= 80 -> VERY_DIVERSE
            score >= 60 -> HEALTHY
            score >= 40 -> MODERATE
            else        -> CONCENTRATED
        }
    }
}
