/*
 * Compares deployment maps by name against a search query so that exact matches sort before prefix
 * matches, which sort before everything else.
 */
package com.selvivia.forcescore.viewmodels

import com.selvivia.forcesmodels.missions.DeploymentMapData

class DeploymentMapComparator(private val viewModel: ResearchViewModel, private val lowerQuery: String) :
    Comparator<DeploymentMapData> {
    override fun compare(a: DeploymentMapData, b: DeploymentMapData): Int {
        // lowerQuery is compared unchanged, so it must already be lowercased and quote-normalized
        // like the names.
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
        return aRank.compareTo(bRank)
    }
}
