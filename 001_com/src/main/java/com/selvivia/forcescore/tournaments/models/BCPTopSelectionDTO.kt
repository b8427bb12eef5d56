/*
 * Holds one selection's podium count, podium share percentage and wins for serialization.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

@Serializable
data class BCPTopSelectionDTO(
    val value: String = "",
    val podiumCount: Int = 0,
    val podiumSharePercent: Double = 0.0,
    val wins: Int = 0
)
