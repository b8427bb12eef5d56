/*
 * Serializable battle pack grouping its battleplans, tactics, deployments and optional grand
 * strategies; the nullable card limit and strategies fall back to null when absent.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class AoSBattlePackData(
    val id: String,
    val name: String,
    val battleTacticsCardLimit: Int? = null,
    val battleplans: List<AoSBattleplanData>,
    val battleTactics: List<AoSBattleTacticData>,
    val deployments: List<AoSDeploymentData>,
    val grandStrategies: List<AoSGrandStrategyData>? = null
)
