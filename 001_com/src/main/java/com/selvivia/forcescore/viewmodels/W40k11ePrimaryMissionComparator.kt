/*
 * Orders W40k11e primary missions by name match to a query, putting exact matches first, then
 * names that begin with the query, then all others.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.W40k11ePrimaryMission

class W40k11ePrimaryMissionComparator(
    private val viewModel: ResearchViewModel,
    private val lowerQuery: String
) : Comparator<W40k11ePrimaryMission> {
    override fun compare(a: W40k11ePrimaryMission, b: W40k11ePrimaryMission): Int {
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
        // Ties return 0, so matches of one rank keep their input order under a stable sort.
        return aRank.compareTo(bRank)
    }
}
