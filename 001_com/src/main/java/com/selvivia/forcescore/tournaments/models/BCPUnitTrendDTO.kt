package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * One unit's month-over-month inclusion change; absent keys decode as empty or zero.
 */
@Serializable
data class BCPUnitTrendDTO(
    val canonicalUnitID: String = "",
    val currentPercent: Double = 0.0,
    val deltaPercent: Double = 0.0,
)
