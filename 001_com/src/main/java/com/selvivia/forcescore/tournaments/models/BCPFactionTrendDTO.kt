/*
 * Serializable data holder for one faction's current, previous and delta percentages, plus display
 * icon and color strings.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts JSON that omits any of these keys.
 */
@Serializable
data class BCPFactionTrendDTO(
    val factionName: String = "",
    val currentPercent: Double = 0.0,
    val previousPercent: Double = 0.0,
    val deltaPercent: Double = 0.0,
    val icon: String = "",
    val color: String = ""
)
