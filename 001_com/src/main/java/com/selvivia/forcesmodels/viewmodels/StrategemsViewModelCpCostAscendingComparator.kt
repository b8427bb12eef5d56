/*
 * Orders stratagems by cpCost, lowest first.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.stratagems.StratagemData

private class StrategemsViewModelCpCostAscendingComparator : Comparator<StratagemData> {
    /**
     * Equal costs return 0, so a stable sort keeps their original order.
     */
    override fun compare(a: StratagemData, b: StratagemData): Int =
        compareValues(a.cpCost, b.cpCost)
}
