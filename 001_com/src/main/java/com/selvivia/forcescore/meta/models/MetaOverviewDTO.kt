/*
 * Carries one game system's meta summary: unique unit count, first army date, trending and cooling
 * units, latest milestone, top synergies and top countries.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode JSON that omits any key.
 */
@Serializable
data class MetaOverviewDTO(
    val gameSystem: String = "",
    val totalUniqueUnits: Int = 0,
    val firstArmyDate: String? = null,
    val trendingUnits: List<MetaUnitTrendDTO> = emptyList(),
    val coolingUnits: List<MetaUnitTrendDTO> = emptyList(),
    val latestMilestone: MetaMilestoneDTO? = null,
    val topSynergies: List<UnitEdgeDTO> = emptyList(),
    val topCountries: List<MetaCountryStatDTO> = emptyList()
)
