/*
 * Serializable record pairing a category name with an average points figure and a list count.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when any field is missing.
 */
@Serializable
data class BCPCategoryAllocationDTO(
    val category: String = "",
    val averagePercentOfListPoints: Double = 0.0,
    val listsIncluding: Int = 0
)
