package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Full synergy graph — all units and co-occurrence edges for a game system.
 */
@Serializable
data class UnitGraphDTO(
    val gameSystem: String = "",
    val totalArmiesAnalyzed: Int = 0,
    val minCooccurrenceFilter: Int = 0,
    val totalNodes: Int = 0,
    val totalEdges: Int = 0,
    val nodes: List<UnitNodeDTO> = emptyList(),
    val edges: List<UnitEdgeDTO> = emptyList(),
    val communities: List<List<String>> = emptyList(),
    val topSynergies: List<UnitEdgeDTO> = emptyList()
)
