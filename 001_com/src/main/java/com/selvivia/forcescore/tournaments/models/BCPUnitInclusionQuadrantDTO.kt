/*
 * Holds one faction's unit inclusion data: list counts plus per-unit entries.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding tolerates missing keys.
 */
@Serializable
data class BCPUnitInclusionQuadrantDTO(
    val hasEnoughData: Boolean = false,
    val faction: String = "",
    val totalLists: Int = 0,
    val topQuartileLists: Int = 0,
    val units: List<BCPUnitInclusionDTO> = emptyList()
)
