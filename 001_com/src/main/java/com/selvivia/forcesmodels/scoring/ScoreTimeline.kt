/*
 * Per-player score series through lastRound; empty when lastRound is nonpositive or no series
 * exist.
 */
package com.selvivia.forcesmodels.scoring

data class ScoreTimeline(
    val series: List<ScoreTimelineSeries>,
    val lastRound: Int,
    val maximum: Int,
) {
    val isEmpty: Boolean
        get() = lastRound <= 0 || series.isEmpty()
}
