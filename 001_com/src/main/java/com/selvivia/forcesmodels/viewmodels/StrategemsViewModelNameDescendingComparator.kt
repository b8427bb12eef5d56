package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.stratagems.StratagemData

private class StrategemsViewModelNameDescendingComparator : Comparator<StratagemData> {
    /**
     * Swapped arguments give the reverse of the ascending name order, and equal names return 0.
     */
    override fun compare(a: StratagemData, b: StratagemData): Int = compareValues(b.name, a.name)
}
