/*
 * Holds faction trend results for two months: an enough-data flag, both month strings, and winner
 * and loser lists.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys, yielding false, null or empty
 * lists.
 */
@Serializable
data class BCPMonthlyTrendsDTO(
    val hasEnoughData: Boolean = false,
    val latestMonth: String? = null,
    val previousMonth: String? = null,
    val winners: List<BCPFactionTrendDTO> = emptyList(),
    val losers: List<BCPFactionTrendDTO> = emptyList(),
)
