/*
 * Serializable record of one faction's points breakdown: category entries, list count, and
 * optional averages.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input missing any field; absent
 * averages stay null.
 */
@Serializable
data class BCPPointsAllocationDTO(
    val hasEnoughData: Boolean = false,
    val faction: String = "",
    val totalListsConsidered: Int = 0,
    val categories: List<BCPCategoryAllocationDTO> = emptyList(),
    val averagePointsPerModel: Double? = null,
    val averageModelsPerList: Double? = null
)
