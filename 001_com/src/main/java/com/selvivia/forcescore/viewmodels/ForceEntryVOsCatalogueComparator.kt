package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceEntryVO

import kotlin.comparisons.compareValues

// Entries whose name starts with neither a letter nor a digit sort first.
class ForceEntryVOsCatalogueComparator<T> : Comparator<T> {
    /**
     * Every item must be a ForceEntryVO, or the cast throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int {
        return compareValues(
            when (val first = (a as ForceEntryVO).name.firstOrNull()) {
                // An empty name ranks 1, so it sorts with the letter or digit names rather than
                // first.
                null -> 1
                else -> if (first.isLetterOrDigit()) 1 else 0
            },
            when (val first = (b as ForceEntryVO).name.firstOrNull()) {
                null -> 1
                else -> if (first.isLetterOrDigit()) 1 else 0
            }
        )
    }
}
