/*
 * Holds a serializable timeline of monthly entries, top factions, milestones, and rising and
 * cooling unit trends.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when input omits any field.
 */
@Serializable
data class MetaTimelineDTO(
    val months: List<MetaTimelineMonthDTO> = emptyList(),
    val topFactions: List<String> = emptyList(),
    val milestones: List<MetaMilestoneDTO> = emptyList(),
    val hotUnits: List<MetaUnitTrendDTO> = emptyList(),
    val coolingUnits: List<MetaUnitTrendDTO> = emptyList(),
    val totalUniqueUnits: Int = 0,
    val firstArmyDate: String? = null,
    val unitTrendWindow: TrendWindowDTO? = null,
)
