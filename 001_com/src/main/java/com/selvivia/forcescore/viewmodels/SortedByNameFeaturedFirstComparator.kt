/*
 * Adds a name tie-break for ForceEntryData: the wrapped comparator decides first, and equal pairs
 * sort alphabetically.
 */
package com.selvivia.forcescore.viewmodels

import kotlin.comparisons.compareValues

class SortedByNameFeaturedFirstComparator<T>(private val thisThenBy: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = thisThenBy.compare(a, b)
        return when (previous) {
            // A tied pair that is not ForceEntryData throws ClassCastException here.
            0 -> compareValues((a as ForceEntryData).name, (b as ForceEntryData).name)
            else -> previous
        }
    }
}
