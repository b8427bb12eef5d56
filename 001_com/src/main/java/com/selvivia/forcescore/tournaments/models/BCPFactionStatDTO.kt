/*
 * Holds one faction's tournament statistics as a kotlinx-serializable value.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

/**
 * Property names serve as the serialized keys, so renaming one changes the format.
 */
@Serializable
data class BCPFactionStatDTO(
    val factionName: String,
    val playerCount: Int,
    val representationPercent: Double,
    val wins: Int,
    val podiums: Int,
)
