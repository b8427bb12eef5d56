/*
 * Runs ScoringEngine.calculate on hand-built configurations and events to check that a round cap
 * and a source maximum limit the counted score, while the earned score keeps everything.
 */
package com.selvivia.forcesmodels.scoring

import kotlin.test.Test
import kotlin.test.assertEquals

class ScoringEngineTest {
    @Test
    fun roundCapLimitsTheCountedScoreAndIsRecorded() {
        val configuration = ManualScoringConfiguration.build(
            id = "test",
            gameSystemName = "Warhammer 40,000 11th Edition",
            displayName = "Test",
            rounds = 5,
            categories = listOf(ManualScoringConfiguration.Category("Primary")),
        ).copy(caps = listOf(ScoreCap("primary-round", listOf("cat-1"), CapScope.ROUND, 15)))
        // Round 1 earns 10 + 10 = 20, which the 15-point round cap cuts to 15. Round 2 adds 5, so
        // 15 + 5 = 20 counts out of 25 earned.
        val events = listOf(
            ScoreEvent("e1", "me", "cat-1", 10, 1, round = 1),
            ScoreEvent("e2", "me", "cat-1", 10, 2, round = 1),
            ScoreEvent("e3", "me", "cat-1", 5, 3, round = 2),
        )

        val result = ScoringEngine.calculate(configuration, events, "me")

        assertEquals(20, result.finalScore)
        assertEquals(25, result.earnedScore)
        val cap = result.appliedCaps.single()
        // The applied cap records the 20 earned in round 1 and the 15 it let count.
        assertEquals(20 to 15, cap.earned to cap.counted)
    }

    @Test
    fun aSourceMaximumHoldsAcrossTheCategoriesItsEventsCite() {
        val configuration = ManualScoringConfiguration.build(
            id = "test",
            gameSystemName = "Warhammer 40,000 11th Edition",
            displayName = "Test",
            rounds = 5,
            categories = listOf(ManualScoringConfiguration.Category("Primary"), ManualScoringConfiguration.Category("Secondary")),
        ).copy(sources = listOf(ScoringSource("hold", "cat-1", "Hold the centre", maximumScore = 10)))
        // Both events cite the hold source, whose maximum is 10, so 8 + 8 = 16 across two
        // categories counts only 10.
        val events = listOf(
            ScoreEvent("e1", "me", "cat-1", 8, 1, sourceId = "hold", round = 1),
            ScoreEvent("e2", "me", "cat-2", 8, 2, sourceId = "hold", round = 2),
        )

        assertEquals(10, ScoringEngine.calculate(configuration, events, "me").finalScore)
    }
}
