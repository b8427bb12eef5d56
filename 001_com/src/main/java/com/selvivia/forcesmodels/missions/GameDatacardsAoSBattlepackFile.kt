/*
 * Holds one serializable battlepack: id, name, an optional tactics card limit, and its battleplans
 * and battle tactic cards.
 */
package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any field.
 */
@Serializable
data class GameDatacardsAoSBattlepackFile(
    val id: String = "",
    val name: String = "",
    val battleTacticsCardLimit: Int? = null,
    val battleplans: List<GameDatacardsAoSBattleplan> = emptyList(),
    val battleTacticCards: List<GameDatacardsAoSBattleTacticCard> = emptyList(),
)
