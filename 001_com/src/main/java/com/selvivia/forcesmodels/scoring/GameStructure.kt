/*
 * Serializable game layout: round count, turns per round, and optional phase names.
 */
package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

@Serializable
data class GameStructure(
    val numberOfRounds: Int,
    val turnsPerRound: Int = 2,         // Default 2
    val phases: List<String> = emptyList()
)
