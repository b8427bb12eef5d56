package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * One faction's share of podiums for a month: its raw podium [count]
 * and its [share] of the month's podiums.
 */
@Serializable
data class BCPPodiumFactionShareDTO(
    val name: String = "",
    val count: Int = 0,
    val share: Float = 0f
)
