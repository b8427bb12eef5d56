/*
 * Ranks primary missions for a search: a name equal to the query scores 0, a name starting with it
 * 1, any other 2, and lower scores sort first.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.PrimaryMissionData

class PrimaryMissionComparator(private val viewModel: ResearchViewModel, private val lowerQuery: String) :
    Comparator<PrimaryMissionData> {
    override fun compare(a: PrimaryMissionData, b: PrimaryMissionData): Int {
        val aName = viewModel.normalizeQuotes(a.name.lowercase())
        val bName = viewModel.normalizeQuotes(b.name.lowercase())
        // An empty query makes every non-empty name a prefix match.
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
