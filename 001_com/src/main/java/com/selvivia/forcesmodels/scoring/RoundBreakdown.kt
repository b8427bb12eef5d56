package com.selvivia.forcesmodels.scoring

import kotlinx.serialization.Serializable

/**
 * Per-round detail.
 */
@Serializable
data class RoundBreakdown(
    val round: Int?,
    val earned: Int,
    val counted: Int,
    val countedByCategory: Map<String, Int>,
)
