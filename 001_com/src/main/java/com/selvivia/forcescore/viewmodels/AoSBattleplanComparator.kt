/*
 * Sorts battleplans so that a name equal to the query comes first, a name beginning with it
 * second, and any other name last.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.AoSBattleplanData

class AoSBattleplanComparator(private val viewModel: ResearchViewModel, private val lowerQuery: String) :
    Comparator<AoSBattleplanData> {
    override fun compare(a: AoSBattleplanData, b: AoSBattleplanData): Int {
        val aName = viewModel.normalizeQuotes(a.name.lowercase())
        val bName = viewModel.normalizeQuotes(b.name.lowercase())
        // Example: query war ranks war 0, warpath 1 and the war 2, since only a prefix counts and
        // not a match later in the name.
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
        return aRank.compareTo(bRank)
    }
}
