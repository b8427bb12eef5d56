/*
 * Ranks stratagems by name against a search query: exact match is tier 0, prefix match tier 1,
 * anything else tier 2.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.stratagems.StratagemData

import kotlin.comparisons.compareValues

/**
 * Comparator for stratagems: exact matches → starts-with matches → everything else.
 */
class ResearchViewModelStratagemQueryComparator(
    private val model: ResearchViewModel,
    private val lowerQuery: String
) : Comparator<StratagemData> {
    override fun compare(a: StratagemData, b: StratagemData): Int {
        // Only the stratagem name is lowercased and run through normalizeQuotes, so lowerQuery
        // must already be normalized the same way, or an exact or prefix match is missed.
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
        // Equal tiers return 0, so a stable sort leaves such stratagems in their existing order.
        return compareValues(aMatch, bMatch)
    }
}
