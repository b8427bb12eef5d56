/*
 * Ranks battle tactics for search results: exact name match first, names starting with the query
 * next, all others last.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.AoSBattleTacticData

class AoSBattleTacticComparator(private val viewModel: ResearchViewModel, private val lowerQuery: String) :
    Comparator<AoSBattleTacticData> {
    override fun compare(a: AoSBattleTacticData, b: AoSBattleTacticData): Int {
        val aName = viewModel.normalizeQuotes(a.name.lowercase())
        val bName = viewModel.normalizeQuotes(b.name.lowercase())
        val aRank = when {
            aName == lowerQuery -> 0
            aName.startsWith(lowerQuery) -> 1
            else -> 2
        }
        val bRank = when {
            bName == lowerQuery -> 0
            bName.startsWith(lowerQuery) -> 1
            else -> 2
        }
        // Equal ranks give 0, so a stable sort keeps the incoming order within each group.
        return aRank.compareTo(bRank)
    }
}
