package com.selvivia.forcescore.viewmodels

// Sorts barracks units alphabetically by name.
class StandardUnitsComparator : Comparator<AvailableUnit> {
    /**
     * Natural ordering is case-sensitive, so "Zulu" sorts before "alpha"; null names sort first.
     */
    override fun compare(a: AvailableUnit, b: AvailableUnit): Int = compareValues(a.selectionEntry.name, b.selectionEntry.name)
}
