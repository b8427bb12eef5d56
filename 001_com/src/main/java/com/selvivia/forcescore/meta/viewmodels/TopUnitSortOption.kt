package com.selvivia.forcescore.meta.viewmodels

/**
 * Which axis the Top Units ranking is sorted by; [label] is the display text.
 */
enum class TopUnitSortOption(val label: String) {
    /**
     * values() and entries return these in declaration order.
     */
    POPULARITY("Popularity"),
    AVERAGE_COUNT("Avg. Count"),
    MOST_COMMON("Most Common"),
}
