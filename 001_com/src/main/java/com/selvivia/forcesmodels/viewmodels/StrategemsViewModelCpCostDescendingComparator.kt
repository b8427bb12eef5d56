/*
 * Orders stratagems by cpCost, highest first.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.stratagems.StratagemData

private class StrategemsViewModelCpCostDescendingComparator : Comparator<StratagemData> {
    override fun compare(a: StratagemData, b: StratagemData): Int =
        compareValues(b.cpCost, a.cpCost)
}
