/*
 * Three fixed sort choices, each carrying the label text it displays.
 */
package com.selvivia.forcescore.meta.viewmodels

enum class UnitSortOption(val label: String) {
    POPULARITY("Popularity"),
    AVERAGE_COUNT("Avg. Count"),
    MOST_COMMON("Most Taken")
}
