/*
 * Immutable data class of scores, round, mission and resource values, where every field except
 * categorySummary may be null.
 */
package com.selvivia.forcescore.games.live

data class LiveGameCardState(
    val myScore: Int?,
    val opponentScore: Int?,
    val round: Int?,
    val roundLabel: String?,
    val totalRounds: Int?,
    val categorySummary: List<String>,
    val missionName: String?,
    val myResourceBalance: Int?,
    val opponentResourceBalance: Int?,
    val resourceAbbreviation: String?
)
