/*
 * Serializable tactic card record; every field has a default, so keys missing from the input still
 * decode.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

@Serializable
data class GameDatacardsAoSTactic(
    val id: String = "",
    val name: String = "",
    val tacticType: String = "",
    val rulesText: String = "",
    val victoryPoints: Int = 5
)
