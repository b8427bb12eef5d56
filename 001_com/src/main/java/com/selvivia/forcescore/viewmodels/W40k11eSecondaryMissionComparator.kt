/*
 * Sorts W40k11e secondary missions by search relevance: exact name match, then prefix match, then
 * the rest, with ranks 0, 1 and 2.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.W40k11eSecondaryMission

class W40k11eSecondaryMissionComparator(
    private val viewModel: ResearchViewModel,
    private val lowerQuery: String
) : Comparator<W40k11eSecondaryMission> {
    override fun compare(a: W40k11eSecondaryMission, b: W40k11eSecondaryMission): Int {
        val aName = viewModel.normalizeQuotes(a.name.lowercase())
        val bName = viewModel.normalizeQuotes(b.name.lowercase())
        // Example: for query bring, a name bring it down ranks 1, while a name that only contains
        // bring later on ranks 2.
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
