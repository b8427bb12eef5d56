package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * A single scoring category.
 *
 * - [groupSelectionLimit]: cap on how many modifier groups may be
 *   selected for this category. null = unlimited.
 * - [sourceSelectionLimit]: cap on how many distinct sources
 *   this category may be awarded to. null = no cap.
 * - [groupNoun]: the noun used for a modifier group when it is shown
 *   in the UI.
 */
@Serializable
data class ScoringCategory(
    val id: String,
    val name: String,
    val shortName: String? = null,
    val maximumScore: Int? = null,
    val displayOrder: Int = 0,
    val inputStyle: ScoreInputStyle = ScoreInputStyle.INCREMENT,
    val incrementSteps: List<Int> = listOf(1, 5),
    val groupSelectionLimit: Int? = null,
    val sourceSelectionLimit: Int? = null,
    val sourceSelectionLimitExemptModes: Set<SecondaryMissionMode> = emptySet(),
    val groupNoun: String? = null,
    val description: String? = null,
) {
    /** Smallest positive increment step, or 1 if there is none. */
    val quickScoreStep: Int
        get() = incrementSteps.filter { it > 0 }.minOrNull() ?: 1
}
