/*
 * Serializable per-player scoring outcome with category, round, cap and warning breakdowns; its
 * empty form comes from running the scoring engine with no inputs.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
data class ScoreResult(
    val playerId: String,
    val finalScore: Int,
    val maximumScore: Int?,
    val earnedScore: Int,
    val countedScore: Int,
    val categories: List<CategoryBreakdown>,
    val rounds: List<RoundBreakdown>,
    val appliedCaps: List<AppliedCap>,
    val warnings: List<String>,
) {
    /**
     * Returns the first category whose id matches, or null if none does.
     */
    fun category(id: String): CategoryBreakdown? =
        categories.firstOrNull { it.categoryId == id }

    companion object {
        fun empty(
            playerId: String,
            configuration: ResolvedScoringConfiguration,
        ): ScoreResult = ScoringEngine.calculate(configuration, emptyList(), playerId)
    }
}
