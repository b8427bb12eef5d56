/*
 * Pairs a round number with the player's cumulative score at that round.
 */
package com.selvivia.forcesmodels.scoring

data class ScoreTimelinePoint(
    val round: Int,
    val score: Int,
)
