/*
 * Orders catalogue units alphabetically by name, ignoring letter case.
 */
package com.selvivia.forcescore.viewmodels

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Comparator for sorting units alphabetically by name
 */
private class ResearchUnitNameComparator : Comparator<ResearchViewModel.CatalogueUnit> {
    override fun compare(a: ResearchViewModel.CatalogueUnit, b: ResearchViewModel.CatalogueUnit): Int {
        // Names that differ only in case compare as equal and return 0.
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
