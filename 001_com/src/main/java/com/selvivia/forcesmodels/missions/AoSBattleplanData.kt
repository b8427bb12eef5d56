/*
 * Holds one battleplan's rules text, objectives and abilities as a serializable record for
 * kotlinx.serialization.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Input may omit fields that have defaults; they then take battlefield size, five rounds, null or
 * an empty ability list.
 */
@Serializable
data class AoSBattleplanData(
    val id: String,
    val name: String,
    val table: Int,
    val description: String,
    val battlefieldSize: String = "44\" × 60\"",
    val rounds: Int = 5,
    val deploymentType: String? = null,
    val objectives: List<AoSObjectiveData>? = null,
    val victoryConditions: String? = null,
    val underdogMechanic: String? = null,
    val specialRules: String? = null,
    val twists: String? = null,
    val abilities: List<AoSBattleplanAbilityData> = emptyList()
)
