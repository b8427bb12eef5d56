/*
 * Ranks stratagem category names by a fixed priority: unlisted categories first, then Boarding
 * Actions, Challenger, and Core Stratagems last.
 */
package com.selvivia.forcesmodels.viewmodels

internal class GroupedStratagemsCategoryComparator : Comparator<String> {
    override fun compare(categoryA: String, categoryB: String): Int {
        fun getOrder(category: String): Int {
            return when (category) {
                "Challenger" -> 2
                "Boarding Actions" -> 1
                "Core Stratagems" -> 3
                else -> 0
            }
        }

        // Any two unlisted categories both rank 0, so they compare equal.
        return compareValues(getOrder(categoryA), getOrder(categoryB))
    }
}
