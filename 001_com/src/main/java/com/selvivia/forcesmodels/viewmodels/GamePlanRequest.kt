/*
 * Bundles the roster, faction, mission, objectives, enemy army, points limit, game system and
 * available stratagems into one serializable value.
 */
package com.selvivia.forcesmodels.viewmodels

import com.selvivia.forcesmodels.GameSystem
import kotlinx.serialization.Serializable

/**
 * Only detachment has a default, so it alone may be missing from decoded input, where it becomes
 * null.
 */
@Serializable
data class GamePlanRequest(
    val rosterSummary: String,
    val armyFaction: String,
    val detachment: String? = null,
    val mission: MissionInfo,
    val objectives: ObjectivesInfo,
    val enemyArmy: String,
    val pointsLimit: Int,
    val gameSystem: GameSystem,
    val availableStratagems: List<StratagemInfo>
)
