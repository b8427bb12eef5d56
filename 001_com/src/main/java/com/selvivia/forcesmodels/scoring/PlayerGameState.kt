/*
 * Stores one player's game state as an immutable, serializable record of selected, active,
 * completed and discarded id lists plus integer balances keyed by resource.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Every field except playerId has an empty default, so decoding accepts input that omits those
 * fields, and a new state needs only the id.
 */
@Serializable
data class PlayerGameState(
    val playerId: String,
    val selectedGroupIds: List<String> = emptyList(),
    val selectedSourceIds: List<String> = emptyList(),
    val activeSourceIds: List<String> = emptyList(),
    val completedSourceIds: List<String> = emptyList(),
    val discardedSourceIds: List<String> = emptyList(),
    val resourceBalances: Map<String, Int> = emptyMap()
)
