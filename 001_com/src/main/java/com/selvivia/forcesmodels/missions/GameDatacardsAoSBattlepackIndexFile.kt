package com.selvivia.forcesmodels.missions

import kotlinx.serialization.Serializable

/**
 * The index of the AoS battlepack files: one entry per battlepack, oldest first.
 */
@Serializable
data class GameDatacardsAoSBattlepackIndexFile(
    val battlepacks: List<GameDatacardsAoSBattlepackIndexEntry> = emptyList(),
)
