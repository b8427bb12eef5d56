package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * A single condition on a scoring opportunity.
 */
@Serializable
data class ScoringCondition(
    val id: String,
    /** Human-readable description of the game condition. */
    val description: String,
    /** Points per single instance of this condition being met. */
    val points: Int,
    /** Cap on how many times this condition can score over the whole game. Null = no cap. */
    val maximumOccurrences: Int? = null,
    /** Cap on how many times this condition can score per round. Null = no cap. */
    val maximumOccurrencesPerRound: Int? = null,
    /** Cap on total points this condition can contribute per round. Null = no cap. */
    val maximumPointsPerRound: Int? = null,
    /**
     * Conditions sharing the same non-null group are mutually exclusive.
     */
    val mutuallyExclusiveGroup: String? = null,
    /**
     * How this condition's points become available.
     */
    val evaluation: ConditionEvaluation = ConditionEvaluation.MANUAL,
)
