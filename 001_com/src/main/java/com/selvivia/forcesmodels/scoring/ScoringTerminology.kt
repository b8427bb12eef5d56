package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * System-facing labels for the scoring concepts of a game. Purely cosmetic — carries
 * no rules data. Each label falls back to the generic default below.
 */
@Serializable
data class ScoringTerminology(
    val rulesetLabel:  String = "Ruleset",
    val missionLabel:  String = "Mission",
    val roundLabel:    String = "Round",
    val turnLabel:     String = "Turn",
    val pointsLabel:   String = "VP"
)
