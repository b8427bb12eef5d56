/*
 * Holds a serializable synergy validation summary: pair counts, placements considered, and best
 * and worst validating pairs.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that omits any of them.
 */
@Serializable
data class BCPSynergyValidationDTO(
    val hasEnoughData: Boolean = false,
    val faction: String? = null,
    val gameSystem: String = "",
    val totalPairsChecked: Int = 0,
    val pairsValidated: Int = 0,
    val pairsNotValidated: Int = 0,
    val totalTournamentPlacementsConsidered: Int = 0,
    val bestValidating: List<BCPSynergyValidationPairDTO> = emptyList(),
    val worstValidating: List<BCPSynergyValidationPairDTO> = emptyList()
)
