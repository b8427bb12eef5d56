package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Audit record for one cap that constrained a player's score in the result.
 */
@Serializable
data class AppliedCap(
    val capId: String,
    val label: String,
    val scope: CapScope,
    /** Categories whose earned values were pooled when the cap was applied. */
    val categoryIds: List<String>,
    /** The maximum the cap imposes. */
    val maximum: Int,
    /** Sum of the pooled earned values. */
    val earned: Int,
    /** What actually counts toward the score. */
    val counted: Int,
    /** The round this cap scopes to, for [CapScope.ROUND] caps. */
    val round: Int? = null,
    /** The turn this cap scopes to, for [CapScope.TURN] caps. */
    val turn: Int? = null,
) {
    /** Points removed by this cap even though the raw stats earned them. */
    val removed: Int get() = earned - counted
}
