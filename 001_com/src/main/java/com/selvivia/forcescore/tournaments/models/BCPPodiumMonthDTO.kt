package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Podium faction data for one [month]: the month's [totalPodiums] and the
 * per-faction shares.
 */
@Serializable
data class BCPPodiumMonthDTO(
    val month: String = "",
    val totalPodiums: Int = 0,
    val factions: List<BCPPodiumFactionShareDTO> = emptyList()
)
