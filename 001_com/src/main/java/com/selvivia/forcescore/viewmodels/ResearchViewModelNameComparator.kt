/*
 * Sorts catalogue units alphabetically by name, ignoring case.
 */
package com.selvivia.forcescore.viewmodels

import kotlin.comparisons.compareValues

/**
 * Base comparator for catalogue units: alphabetical order.
 */
class ResearchViewModelNameComparator : Comparator<ResearchViewModel.CatalogueUnit> {
    override fun compare(a: ResearchViewModel.CatalogueUnit, b: ResearchViewModel.CatalogueUnit): Int {
        // Both names are lowercased first, so "alpha" sorts before "Bravo" even though raw String
        // order would put "Bravo" first.
        return compareValues(
            a.name.lowercase(),
            b.name.lowercase()
        )
    }
}
