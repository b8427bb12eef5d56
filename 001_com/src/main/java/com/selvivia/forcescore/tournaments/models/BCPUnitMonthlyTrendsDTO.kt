/*
 * Serializable value carrying a faction, two optional month strings and lists of winning and
 * losing unit trends.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class BCPUnitMonthlyTrendsDTO(
    val hasEnoughData: Boolean = false,
    val faction: String = "",
    val latestMonth: String? = null,
    val previousMonth: String? = null,
    val winners: List<BCPUnitTrendDTO> = emptyList(),
    val losers: List<BCPUnitTrendDTO> = emptyList()
)
