package com.selvivia.forcescore.appdatabase.gameplans

/** A saved game plan's row without its large plan and response text. */
data class GamePlanSummary(
    val id: Long,
    val gameId: Long,
    val rosterFileName: String,
    val createdAt: Long,
    val gameSystem: String,
    val armyFaction: String,
    val detachment: String?,
    val missionName: String,
    val enemyArmy: String,
    val pointsLimit: Int,
    val rosterFingerprint: String?,
    val rosterLastModified: Long?,
)
