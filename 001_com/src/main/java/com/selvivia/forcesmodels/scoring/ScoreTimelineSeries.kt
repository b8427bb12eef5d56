/*
 * One player's points by round; finalScore is the last point's score, or 0 if there are none.
 */
package com.selvivia.forcesmodels.scoring

data class ScoreTimelineSeries(
    val playerId: String,
    val playerName: String,
    val points: List<ScoreTimelinePoint>,
) {
    val finalScore: Int
        get() = points.lastOrNull()?.score ?: 0
}
