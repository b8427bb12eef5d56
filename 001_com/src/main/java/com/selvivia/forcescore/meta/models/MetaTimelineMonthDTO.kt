package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * One month bucket of the meta timeline; defaults keep decoding lenient.
 */
@Serializable
data class MetaTimelineMonthDTO(
    val month: String = "",
    val totalArmies: Int = 0,
    val factions: List<MetaFactionShareDTO> = emptyList(),
)
