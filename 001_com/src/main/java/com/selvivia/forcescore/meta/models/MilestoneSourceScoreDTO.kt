/*
 * Carries one milestone's decoded score: raw status string, optional days and window, mover lists,
 * and source breakdown.
 */
package com.selvivia.forcescore.meta.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode without error.
 */
@Serializable
data class MilestoneSourceScoreDTO(
    val status: String = "",
    val daysUntilScored: Int? = null,
    val window: MilestoneWindowDTO? = null,
    val movers: List<MetaMoverDTO> = emptyList(),
    val performanceMovers: List<MetaPerformanceMoverDTO> = emptyList(),
    val sources: MilestoneSourceBreakdownDTO? = null,
)
