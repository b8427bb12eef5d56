/*
 * Uses the wrapped comparator first and breaks its ties by alphabetical category name.
 */
package com.selvivia.forcesmodels.viewmodels

internal class GroupedStratagemsThenByComparator(private val comparator: Comparator<String>) : Comparator<String> {
    override fun compare(categoryA: String, categoryB: String): Int {
        val comparisonResult = comparator.compare(categoryA, categoryB)

        if (comparisonResult != 0) {
            return comparisonResult
        }

        // For example, two unlisted categories tie at 0 and then sort by name.
        return compareValues(categoryA, categoryB)
    }

}
