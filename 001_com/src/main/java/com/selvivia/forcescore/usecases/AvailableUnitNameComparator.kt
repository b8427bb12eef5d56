/*
 * Orders available units ascending by their selection entry's name, using compareValues.
 */
package com.selvivia.forcescore.usecases

import com.selvivia.forcescore.viewmodels.AvailableUnit

class AvailableUnitNameComparator : Comparator<AvailableUnit> {
    override fun compare(a: AvailableUnit, b: AvailableUnit): Int {
        return compareValues(a.selectionEntry.name, b.selectionEntry.name)
    }
}
