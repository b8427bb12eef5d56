package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * A battle tactic card of a battlepack file and the tactics printed on it.
 */
@Serializable
data class GameDatacardsAoSBattleTacticCard(
    val id: String = "",
    val name: String = "",
    val tactics: List<GameDatacardsAoSTactic> = emptyList(),
)
