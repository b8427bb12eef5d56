/*
 * Builds a score timeline by rescoring each player with ScoringEngine on the events up to each
 * round, starting from a round-0 point of zero.
 */
package com.selvivia.forcesmodels.scoring

object ScoreTimelines {
    fun of(session: ScoringSession): ScoreTimeline {
        val lastRound = session.events.mapNotNull { it.round }.maxOrNull()
            .let { maxOf(it ?: 0, if (session.events.isEmpty()) 0 else 1) }
        // Reached only when there are no events: no series, and the maximum comes from
        // configuration or is 0.
        if (lastRound <= 0) return ScoreTimeline(emptyList(), 0, session.configuration.gameMaximum ?: 0)
        val series = session.players.map { player ->
            val points = (0..lastRound).map { round ->
                if (round == 0) ScoreTimelinePoint(0, 0) else {
                    // Events without a round are counted as belonging to round 1
                    val upTo = session.events.filter { (it.round ?: 1) <= round }
                    ScoreTimelinePoint(round, ScoringEngine.calculate(session.configuration, upTo, player.id).finalScore)
                }
            }
            ScoreTimelineSeries(player.id, player.name, points)
        }
        val best = series.maxOfOrNull { it.points.maxOfOrNull { p -> p.score } ?: 0 } ?: 0
        // Configured 10 with best 14 gives 14; no configuration with best 0 gives 1.
        return ScoreTimeline(series, lastRound, maxOf(session.configuration.gameMaximum ?: best, best, 1))
    }
}
