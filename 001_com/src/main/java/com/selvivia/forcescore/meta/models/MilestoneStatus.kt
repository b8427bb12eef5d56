package com.selvivia.forcescore.meta.models

/**
 * The `status` of a milestone performance score, parsed from the raw
 * string in [MilestoneSourceScoreDTO.status].
 *
 * - [MEASURING]: the milestone is not scored yet.
 * - [INSUFFICIENT_DATA]: there is not enough data to score the milestone.
 * - [NOT_SCORED]: the milestone is not scored.
 * - [SCORED]: the milestone has been scored.
 */
enum class MilestoneStatus {
    /**
     * Declaration order fixes ordinal and natural ordering, so SCORED sorts first.
     */
    SCORED,
    MEASURING,
    INSUFFICIENT_DATA,
    NOT_SCORED;

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Measuring" or "MEASURING" maps to SCORED.
         */
        fun from(raw: String): MilestoneStatus = when (raw) {
            "measuring" -> MEASURING
            "insufficient_data" -> INSUFFICIENT_DATA
            "not_scored" -> NOT_SCORED
            // "scored" — and any status not recognized here.
            else -> SCORED
        }
    }
}
