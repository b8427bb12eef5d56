/*
 * Orders stratagems by name, ascending, in the natural order of the name values.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.stratagems.StratagemData

private class StrategemsViewModelNameAscendingComparator : Comparator<StratagemData> {
    override fun compare(a: StratagemData, b: StratagemData): Int = compareValues(a.name, b.name)
}
