/*
 * Serializable record of a player's state change, with before and after snapshots, timestamp and
 * optional round.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
data class HandStateChange(
    val id: String,
    val playerId: String,
    val timestamp: Long,
    val previousState: PlayerGameState,
    val newState: PlayerGameState,
    val round: Int? = null  // Which round this occurred in
)
