/*
 * Ranks catalogue units by how their names match a search query: exact match is tier 0, prefix
 * match tier 1, everything else tier 2.
 */
package com.selvivia.forcescore.viewmodels

import kotlin.comparisons.compareValues

/**
 * Comparator for catalogue units: exact matches → starts-with matches → everything else.
 */
class ResearchViewModelQueryMatchComparator(
    private val model: ResearchViewModel,
    private val lowerQuery: String
) : Comparator<ResearchViewModel.CatalogueUnit> {
    override fun compare(a: ResearchViewModel.CatalogueUnit, b: ResearchViewModel.CatalogueUnit): Int {
        // Only the unit name is lowercased and passed through normalizeQuotes, so lowerQuery must
        // already be in that form; for query "ab": "AB" gives 0, "Abc" 1, "cab" 2.
        val aMatch = model.normalizeQuotes(a.name.lowercase()).let { name ->
            when {
                name == lowerQuery -> 0
                name.startsWith(lowerQuery) -> 1
                else -> 2
            }
        }
        val bMatch = model.normalizeQuotes(b.name.lowercase()).let { name ->
            when {
                name == lowerQuery -> 0
                name.startsWith(lowerQuery) -> 1
                else -> 2
            }
        }
        // Units in the same tier compare as 0, so a stable sort keeps their incoming order.
        return compareValues(aMatch, bMatch)
    }
}
