/*
 * Holds a mission's id, name, per-game and per-round VP caps and deployment pattern ids.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to 0 caps or an empty id list.
 */
@Serializable
data class W40k11eMatrixMission(
    val id: String,
    val name: String,
    @SerialName("vp_per_game_cap")  val vpPerGameCap: Int = 0,
    @SerialName("vp_per_round_cap") val vpPerRoundCap: Int = 0,
    @SerialName("deployment_pattern_ids") val deploymentPatternIds: List<String> = emptyList()
)
