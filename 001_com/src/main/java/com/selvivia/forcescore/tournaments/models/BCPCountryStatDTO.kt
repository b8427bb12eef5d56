/*
 * Serializable per-country player, win and podium counts; a missing countryCode decodes as null
 * and missing topFactions as an empty list.
 */
package com.selvivia.forcescore.tournaments.models

import kotlinx.serialization.Serializable

@Serializable
data class BCPCountryStatDTO(
    val countryCode: String? = null,
    val displayName: String,
    val playerCount: Int,
    val wins: Int,
    val podiums: Int,
    val topFactions: List<BCPCountryTopFactionDTO> = emptyList()
)
