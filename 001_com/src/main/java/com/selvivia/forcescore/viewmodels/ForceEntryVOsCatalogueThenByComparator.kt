/*
 * Adds a name tie-break to another comparator: the wrapped comparator decides first, and only
 * pairs it calls equal fall back to ForceEntryVO name order.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.bsparse.vo.ForceEntryVO

import kotlin.comparisons.compareValues

class ForceEntryVOsCatalogueThenByComparator<T>(private val thisThenBy: Comparator<T>)
    : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val previous = thisThenBy.compare(a, b)
        return when (previous) {
            // Only tied pairs reach these casts, so other element types fail only on ties.
            0 -> compareValues((a as ForceEntryVO).name, (b as ForceEntryVO).name)
            else -> previous
        }
    }
}
